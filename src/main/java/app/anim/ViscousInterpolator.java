/*
 * Turns an animation fraction into scroll progress in one of two ways chosen by mode. Mode 0 maps
 * the fraction onto the time span of a configured SpringScroller and divides the spring's position
 * by its start-to-end distance. Mode 1 uses a normalized viscous-fluid curve. Any other mode
 * returns the input unchanged. setValue must run before use: it pushes distance, time and spring
 * settings into the scroller and derives range, which mode 0 needs to turn the fraction into time.
 * The optional end listener is told when a mode-0 spring settles or the input reaches 1.
 */
package app.anim;

import app.log.Logger;
import app.scroller.SpringScroller;
import app.spring.SpringConfig;

import android.view.animation.Interpolator;

public class ViscousInterpolator implements Interpolator {

	private static float DEFAULT_QUICK_TIME = 10f;
	private static float DEFAULT_SPEED = 1f;

	protected float range;
	private float lastResult;
	private float startOffset = 0;

	/**
	 * Holds the tension and friction last given to setValue or setSpringConfig; the scroller only
	 * sees them on the next setValue call.
	 */
	private final SpringConfig springConfig = new SpringConfig(90, 20);

	private final static float VISCOUS_FLUID_SCALE = 8f;

	/**
	 * Scale that makes viscousCurve(1) map to exactly 1.
	 */
	private final static float VISCOUS_FLUID_NORMALIZE;

	/**
	 * Works out to 1 minus 1, so it is zero up to float rounding and only corrects rounding at the
	 * top of the curve.
	 */
	private final static float VISCOUS_FLUID_OFFSET;

	private int mode = 0;

	private final SpringScroller springScroller = new SpringScroller(null);

	//设置结束的回调接口
	private ScrollEndListener endListener;

	static {

		VISCOUS_FLUID_NORMALIZE = 1f / viscousCurve(1f);
		VISCOUS_FLUID_OFFSET = 1f - VISCOUS_FLUID_NORMALIZE * viscousCurve(1f);

	}

	/**
	 * Input is stretched by 8 and the two branches join at x = 1: the first gives 1 - (1 - e^-1) =
	 * 0.36787945, the value the second branch starts from, so the curve is continuous.
	 */
	private static float viscousCurve(float x) {
		x = x * VISCOUS_FLUID_SCALE;
		if (x < 1f) {
			return x - (1f - (float) Math.exp(-x));
		} else {
			float start = 0.36787945f;
			return start + (1f - (float) Math.exp(1f - x)) * 0.63212055f;
		}
	}

	public ViscousInterpolator() {
		this(1000);
	}

	/**
	 * Uses tension 90, friction 20, time 0 and the default speed and quick time.
	 */
	public ViscousInterpolator(float distance) {
		this(distance, 0, 90, 20d);
	}

	/**
	 * @param tension  弹簧张力
	 * @param friction 摩擦
	 */
	public ViscousInterpolator(float distance, int time, double tension, double friction) {
		this(distance, time, tension, friction, DEFAULT_SPEED, DEFAULT_QUICK_TIME);
	}

	/**
	 * @param tension      弹簧张力
	 * @param friction     摩擦
	 */
	public ViscousInterpolator(float distance, int time, double tension, double friction, float defaultSpeed, float quickTime) {
		setValue(distance, time, tension, friction, defaultSpeed, quickTime);
	}

	public float getRange() {
		return range;
	}

	/**
	 * Only mode 0 has a spring to read velocity from; every other mode reports 0.
	 */
	public float getCurrentVelocity() {
		if (mode == 0){
			return springScroller.getVelocity();
		}
		return 0f;
	}

	/**
	 * Input 1 always returns exactly 1 and notifies the listener, without querying the spring.
	 */
	public float computeInterpolation(float input) {
		if (Float.compare(input, 1.0f) == 0) {
			if (null != endListener) {
				endListener.endScroll();
			}
			return 1f;
		}
		// The fraction is scaled by range and divided by 1000, so input 0.5 with range 520 asks
		// the spring for its state at time 0.26.
		float time = range * input / 1000f;
		float value = springScroller.getPosition(time);
		// This notifies the listener on every call made after the spring settles, not only on the
		// first one.
		if (springScroller.isAtEquilibrium(time)) {
			Logger.debug("VPInterpolator2", "equilibrium at" + time);
			if (null != endListener) {
				endListener.endScroll();
			}
		}

		float distance = Math.abs(springScroller.getStartOffset());
		float totalDistance = springScroller.getEndPosition() - springScroller.getStartPosition();

		float total = distance + totalDistance;

		//防止被除数为0，返回max值
		if (Math.abs(totalDistance) < 0.00001f) {
			return Math.abs(total) < 0.00001f ? 1f : (value + total) / total;
		}

		// The spring position is turned into a fraction of the start-to-end distance. It can
		// exceed 1 while the spring overshoots.
		lastResult = value / totalDistance;

		Logger.debug("VPInterpolator2", "getInterpolation mValue=" + lastResult);
		return lastResult;
	}

    /**
     * Input 1 notifies the listener but still falls through to the curve, which yields 1.
     */
    public float computeViscous(float input) {
        //判断是不是快要结束了
        if (Float.compare(input, 1.0f) == 0) {
            if (null != endListener) {
                endListener.endScroll();
            }
        }
        float interpolated = VISCOUS_FLUID_NORMALIZE * viscousCurve(input);
        // Input 0 gives a curve value of 0, so the offset is skipped and the result stays exactly
        // 0.
        if (interpolated > 0f) {
            interpolated += VISCOUS_FLUID_OFFSET;
        }
        return interpolated;
    }

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setEndListener(ScrollEndListener endListener) {
		this.endListener = endListener;
	}

	/**
	 * Copies only tension and friction into the held config and does not reconfigure the running
	 * scroller.
	 */
	public void setSpringConfig(SpringConfig springConfig) {
		this.springConfig.tension = springConfig.tension;
		this.springConfig.friction = springConfig.friction;
	}

	@Override
	public float getInterpolation(float input) {
		if (mode == 0) {
			return computeInterpolation(input);
		} else if (mode == 1) {
			return computeViscous(input);
		}
		return input;
	}

	/**
	 * @param distance 距离
	 */
	public void setValue(float distance, int time) {
		Logger.debug("VPInterpolator2", "setValue distance=" + distance + " , tension=" + springConfig.tension + ", friction=" + springConfig.friction);
		setValue(distance, time, springConfig.tension, springConfig.friction);
	}

	/**
	 * @param distance 距离
	 * @param tension  张力
	 * @param friction 摩擦力
	 */
	public void setValue(float distance, int time, double tension, double friction) {
		setValue(distance, time, tension, friction, DEFAULT_SPEED, DEFAULT_QUICK_TIME);
	}

	/**
	 * @param distance     距离
	 * @param tension      张力
	 * @param friction     摩擦力
	 */
	public void setValue(float distance, int time, double tension, double friction, float defaultSpeed, float quickTime) {
		// These overwrite the stored config, so a later setValue(distance, time) reuses them.
		springConfig.tension = tension;
		springConfig.friction = friction;
		Logger.debug("VPInterpolator2", "tension=" + tension + " , friction=" + friction);
		springScroller.configure(startOffset, distance, time, springConfig, defaultSpeed, quickTime);
		// The 20 added to the spring duration stretches the fraction-to-time mapping slightly
		// beyond the spring's own duration.
		range = springScroller.getDuration() + 20f;
	}

	/**
	 * 滚动动画结束的回调接口
	 */
	public interface ScrollEndListener {

		/**
		 * 当滚动结束的时候回调该方法通知外部
		 */
		void endScroll();
	}
}
