/*
 * Converts a motion value into a scroll delta. The shared static scale is set to 1 by OverScroller
 * during segment chains and restored to 15 afterwards.
 */
package app.anim.scroll;

public class ScrollUtils {
    private static float scrollScale = 15;

    /**
     * Example: motion 300 over a window of 100 gives a ratio of 3, divided by 15 gives 0.2, so the
     * delta is 80. At scale 1 the ratio reaches 1, so the delta caps at ±400.
     */
    public static int computeScrollDelta(float motionValue, int windowOffset) {
        if (Float.compare(motionValue, 0) == 0) return 0;

        int delta;
        float mValue = motionValue/ windowOffset;
        mValue = mValue / Math.abs(mValue) * scaleVelocity(Math.abs(mValue));
        if (Math.abs(mValue) >= 1) {
             delta = Math.round(mValue / Math.abs(mValue) * windowOffset* 4);
        }else{
             delta = Math.round(mValue* windowOffset* 4);
        }
        return delta;
    }

    private static float scaleVelocity(float distanceRatio) {
        return  distanceRatio / scrollScale;
    }

    public static void setFastScale() {
        scrollScale = 1;
    }

    public static void resetScale() {
        scrollScale = 15;
    }
}
