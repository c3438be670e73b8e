/*
 * Holds spring parameters in one of two forms: tension and friction (type 0) or stiffness and
 * damping (type 1). fromStiffnessAndDamping builds the second form and derives angular frequency,
 * damping ratio, tension and friction through the spring math helpers.
 */
package app.spring;

import app.springmath.SpringDampingMath;
import app.springmath.SpringStiffnessMath;

public class SpringConfig {
    /**
     * Works out to tension 176.0 and friction 26.0: 1000 * (16 * 11.0) / 1000 = 176.
     */
    public static SpringConfig DEFAULT = new SpringConfig(1000 * (16 * 11.0f) / 1000, 1000 * 26.0f / 1000);
    public int type;
    public double tension;
    public double friction;
    public double stiffness;
    public double damping;
    public double dampingRatio;
    public double angularFrequency;

    public SpringConfig(double tension, double friction) {
        this.tension = tension;
        this.friction = friction;
        type = 0;
    }

    /**
     * Sets type to 1 and leaves tension, friction and the derived fields at zero until
     * fromStiffnessAndDamping fills them.
     */
    public SpringConfig(double stiffness, double damping, int type) {
        this.stiffness = stiffness;
        this.damping = damping;
        this.type = 1;
    }

    public static SpringConfig fromStiffnessAndDamping(double stiffness, double damping) {
        SpringConfig sc = new SpringConfig(stiffness, damping, 1);
        sc.angularFrequency = SpringStiffnessMath.computeAngularFrequency(sc.stiffness, sc.damping);
        // Must follow the previous line, because the damping ratio is computed from the angular
        // frequency set just before it.
        sc.dampingRatio = SpringStiffnessMath.computeDampingRatio(sc.stiffness, sc.angularFrequency);
        sc.tension = SpringDampingMath.tensionFromStiffness(sc.stiffness);
        sc.friction = SpringDampingMath.frictionFromDamping(sc.damping, sc.stiffness);
        return sc;
    }

    @Override
    public String toString() {
        return "tension,friction=[" + tension + "," + friction + "]" + "stiffness,damping=[" + stiffness + "," + damping + "]";
    }
}
