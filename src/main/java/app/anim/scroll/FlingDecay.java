/*
 * Exponential velocity-decay model for a fling. configure stores speed, direction, stop speed and
 * friction. getDuration then finds when speed falls to the stop speed. getDistance and
 * getPositionAt give the travelled distance. getDistance reads the time that getDuration caches,
 * so getDuration must be called first.
 */
package app.anim.scroll;

/**
 * decay类型的动画工具类
 */
public class FlingDecay {
    private float startVelocity;
    private float minVelocity = Float.MIN_VALUE;
    private float velocityLimit = Float.MIN_VALUE;
    private float initialPosition = 0;
    private float friction = 2.2F;
    private float startPosition;
    private float lastDistance;


    public float getDuration() {
        if (velocityLimit == 0) {
            return 0;
        }
        if(friction == 0) {
            return  0;
        }
        // The time in which v·e^(-friction·t) falls to minVelocity is cached in the startVelocity
        // field. Example: speed 1000, minimum 1 and friction 2.2 give ln(1000)/2.2 ≈ 3.14, so 3140
        // is returned.
        startVelocity = (float) Math.abs(Math.log(minVelocity/ velocityLimit) / friction);
        return 1000 * startVelocity;
    }

    public float getDistance() {
        if (velocityLimit == 0) {
            return 0;
        }
        if(friction == 0) {
            return  0;
        }
        // With the example above this is 1000/2.2 × (1 − 0.001) ≈ 454.1.
        lastDistance = getPositionAt(startVelocity);
        return lastDistance;
    }


    public float getPositionAt(float time) {
        // Distance integrates the decaying speed, limit/friction·(1 − e^(-friction·t)), and the
        // result is multiplied by the stored sign of the start velocity.
        float position = (float) (velocityLimit / -friction * (Math.exp(-friction * time) - 1.0d));
        return startPosition * position;
    }

    public void configure(float startPoint, float startVelocity, float minVelocity, float friction) {
        this.minVelocity = minVelocity;
        // Speed and direction are split: the magnitude goes to velocityLimit and the sign, −1, 0
        // or 1, goes to startPosition.
        this.velocityLimit = Math.abs(startVelocity);
        this.friction = friction;
        this.startPosition = Math.signum(startVelocity);
        this.initialPosition = startPoint;
    }
}
