/*
 * Implements every SpringListener callback with an empty body, so subclasses override only the
 * callbacks they need.
 */
package app.spring;

public class NoOpSpringListener implements SpringListener {
    @Override
    public void onStart(SpringAnimator spring) {

    }

    @Override
    public void onUpdate(SpringAnimator spring) {

    }

    @Override
    public void onRest(SpringAnimator spring) {

    }

    @Override
    public void onCancel(SpringAnimator spring) {

    }
}
