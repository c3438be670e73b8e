package app.springmath;

/**
 * Converts the stiffness/damping-ratio form of a spring of unit mass into the tension/friction
 * form, where acceleration = tension * displacement - friction * velocity.
 */
public final class SpringDampingMath {
    private SpringDampingMath() {
    }

    /** With unit mass the tension is the stiffness itself. */
    public static double tensionFromStiffness(double stiffness) {
        return stiffness;
    }

    /** The damping coefficient: 2 * ratio * sqrt(stiffness), so ratio 1 is critical damping. */
    public static double frictionFromDamping(double dampingRatio, double stiffness) {
        return 2 * dampingRatio * Math.sqrt(stiffness);
    }
}
