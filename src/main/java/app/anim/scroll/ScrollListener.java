/*
 * Callbacks for scroll progress: each position change, and the clamped Y once scrolling finishes.
 */
package app.anim.scroll;

public interface ScrollListener {

    void onScrollFinished(int clampedY);

    void onPositionChanged(int currY);
}
