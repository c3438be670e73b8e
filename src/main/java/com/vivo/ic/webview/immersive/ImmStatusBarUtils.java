/*
 * Static helpers that let a view sit under a transparent status bar and that toggle the window's
 * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. Both read and rewrite the decor view's system UI visibility
 * bits and keep the other bits unchanged.
 */
package com.vivo.ic.webview.immersive;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class ImmStatusBarUtils {
    public static void addViewUnderStatusBar(Activity activity, View mNavigationBar) {
        if (activity == null || mNavigationBar == null || !ImmStatusBarUtils.isSupported()) {
            return;
        }
        final Window window = activity.getWindow();
        // Translucent status must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added for
        // setStatusBarColor to take effect; LAYOUT_FULLSCREEN and LAYOUT_STABLE let the added view
        // lay out under the status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int visibility = window.getDecorView().getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(visibility);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        ((ViewGroup) window.getDecorView()).addView(mNavigationBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Always true, so the guard in addViewUnderStatusBar only filters out null arguments.
     */
    public static boolean isSupported() {
        return true;
    }

    public static boolean isLightStatusBar(Activity activity) {
        if (activity == null) {
            return false;
        }
        // True when the light-status-bar flag is clear, which matches setLightStatusBar, where
        // true clears the flag and false sets it.
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    public static void setLightStatusBar(Activity activity, boolean isLightStatusBar) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        int visibility = window.getDecorView().getSystemUiVisibility();
        if (isLightStatusBar) {
            visibility &= (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }
}
