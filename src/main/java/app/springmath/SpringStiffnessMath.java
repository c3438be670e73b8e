package app.springmath;

/**
 * Stiffness/damping-ratio form of a spring of unit mass: the damped angular frequency, and the
 * damping ratio back from it.
 */
public final class SpringStiffnessMath {
    private SpringStiffnessMath() {
    }

    /**
     * Damped angular frequency sqrt(k) * sqrt(1 - ratio^2) in rad/s; 0 once the spring is
     * critically damped or over (ratio at least 1).
     */
    public static double computeAngularFrequency(double stiffness, double dampingRatio) {
        if (dampingRatio >= 1) {
            return 0;
        }
        return Math.sqrt(stiffness) * Math.sqrt(1 - dampingRatio * dampingRatio);
    }

    /** Damping ratio sqrt(1 - w^2 / k) from the damped angular frequency w; 1 for no oscillation. */
    public static double computeDampingRatio(double stiffness, double angularFrequency) {
        if (stiffness <= 0) {
            return 1;
        }
        return Math.sqrt(Math.max(0, 1 - angularFrequency * angularFrequency / stiffness));
    }
}
