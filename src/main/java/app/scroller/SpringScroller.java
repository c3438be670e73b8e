package app.scroller;

import android.content.Context;
import android.view.animation.AnimationUtils;

import app.spring.SpringConfig;

/**
 * A damped spring of unit mass, with tension and friction as in app.spring.SpringConfig, moving
 * from a start position to an end position. Its motion is solved in closed form, so the position
 * and velocity at any time after the start can be read directly: start() runs it against the
 * animation clock (getCurrent, isRunning), getPosition(t) reads it t seconds after its start.
 * Positions are in pixels and velocities in pixels per second.
 */
public class SpringScroller {
    /**
     * The tension and friction of SpringConfig.DEFAULT.
     */
    private static final double DEFAULT_TENSION = 176;
    private static final double DEFAULT_FRICTION = 26;
    /**
     * At rest: within half a pixel of the end and slower than a pixel a second.
     */
    private static final float REST_DISPLACEMENT = 0.5f;
    private static final float REST_VELOCITY = 1f;
    private static final int FRAME_MS = 16;
    private static final int MAX_DURATION_MS = 10000;

    private double mTension = DEFAULT_TENSION;
    private double mFriction = DEFAULT_FRICTION;
    private float mStartOffset;
    private float mStartPosition;
    private float mEndPosition;
    private float mStartVelocity;
    private float mVelocity;
    private long mStartTime;
    private boolean mRunning;

    public SpringScroller(Context context) {
    }

    public void start(int from, int to, int velocity) {
        mStartPosition = from;
        mEndPosition = to;
        mStartVelocity = velocity;
        mVelocity = velocity;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mRunning = !isAtEquilibrium(0);
    }

    /**
     * Sets the spring up to be read with getPosition(t): from startOffset to distance with the
     * config's tension and friction, starting at defaultSpeed. The closed form needs neither the
     * caller's planned time nor quickTime: the spring's own time is getDuration().
     */
    public void configure(float startOffset, float distance, int time, SpringConfig config, float defaultSpeed,
            float quickTime) {
        mTension = config.tension;
        mFriction = config.friction;
        mStartOffset = startOffset;
        mStartPosition = startOffset;
        mEndPosition = distance;
        mStartVelocity = defaultSpeed;
        mVelocity = defaultSpeed;
    }

    public boolean isRunning() {
        if (mRunning && isAtEquilibrium(elapsedSeconds())) {
            mRunning = false;
        }
        return mRunning;
    }

    public int getCurrent() {
        return Math.round(getPosition(elapsedSeconds()));
    }

    private float elapsedSeconds() {
        return (AnimationUtils.currentAnimationTimeMillis() - mStartTime) / 1000f;
    }

    /**
     * The position t seconds after the start; getVelocity then gives the velocity at that time.
     */
    public float getPosition(float t) {
        double[] state = solve(t);
        mVelocity = (float) state[1];
        return (float) state[0];
    }

    public float getVelocity() {
        return mVelocity;
    }

    public boolean isAtEquilibrium(float t) {
        double[] state = solve(t);
        return Math.abs(state[0] - mEndPosition) < REST_DISPLACEMENT && Math.abs(state[1]) < REST_VELOCITY;
    }

    public float getStartOffset() {
        return mStartOffset;
    }

    public float getStartPosition() {
        return mStartPosition;
    }

    public float getEndPosition() {
        return mEndPosition;
    }

    /**
     * Milliseconds from the start until the spring is at rest, to the frame.
     */
    public int getDuration() {
        int ms = 0;
        while (ms < MAX_DURATION_MS && !isAtEquilibrium(ms / 1000f)) {
            ms += FRAME_MS;
        }
        return ms;
    }

    /**
     * Position and velocity at t seconds: x'' = -tension * (x - end) - friction * x'.
     */
    private double[] solve(double t) {
        double y0 = mStartPosition - mEndPosition;
        double v0 = mStartVelocity;
        double omega = Math.sqrt(mTension);
        double zeta = mFriction / (2 * omega);
        double y;
        double v;
        if (zeta < 1) {
            double omegaD = omega * Math.sqrt(1 - zeta * zeta);
            double decay = Math.exp(-zeta * omega * t);
            double b = (v0 + zeta * omega * y0) / omegaD;
            double cos = Math.cos(omegaD * t);
            double sin = Math.sin(omegaD * t);
            y = decay * (y0 * cos + b * sin);
            v = decay * ((b * omegaD - zeta * omega * y0) * cos - (y0 * omegaD + zeta * omega * b) * sin);
        } else if (zeta == 1) {
            double decay = Math.exp(-omega * t);
            double b = v0 + omega * y0;
            y = (y0 + b * t) * decay;
            v = (b - omega * (y0 + b * t)) * decay;
        } else {
            double root = omega * Math.sqrt(zeta * zeta - 1);
            double r1 = -zeta * omega + root;
            double r2 = -zeta * omega - root;
            double c1 = (v0 - r2 * y0) / (r1 - r2);
            double c2 = y0 - c1;
            y = c1 * Math.exp(r1 * t) + c2 * Math.exp(r2 * t);
            v = c1 * r1 * Math.exp(r1 * t) + c2 * r2 * Math.exp(r2 * t);
        }
        return new double[]{mEndPosition + y, v};
    }
}
