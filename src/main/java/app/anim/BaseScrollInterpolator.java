/*
 * Identity interpolator that returns the input fraction unchanged, giving linear progress.
 */
package app.anim;

import android.view.animation.Interpolator;

public class BaseScrollInterpolator implements Interpolator {

    public BaseScrollInterpolator() {
    }

    @Override
    public float getInterpolation(float input) {
        return input;
    }

}
