/*
 * Static scroll helpers: a debug flag, a low-RAM check that always answers false, and an integer
 * clamp.
 */
package app.anim.scroll;

import android.content.res.Resources;

public class ScrollConfig {
    public static final boolean DEBUG_ENABLED = true;

    static public boolean isLowRamDevice(Resources res) {
        return false;
    }
    public static int clampValue(int value, int smallest, int largest) {
        return Math.max(smallest, Math.min(value, largest));
    }
}
