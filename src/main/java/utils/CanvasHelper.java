package utils;

import android.graphics.Canvas;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Night mode of the maker's phones: View.setNightMode(int) and Canvas.setNightMode(int) exist
 * only there, so both are looked up once by reflection and skipped where they are absent.
 */
public final class CanvasHelper {
    private static final String TAG = "CanvasHelper";
    private static final Method VIEW_NIGHT_MODE = find(View.class);
    private static final Method CANVAS_NIGHT_MODE = find(Canvas.class);

    private CanvasHelper() {
    }

    private static Method find(Class<?> clazz) {
        try {
            return clazz.getMethod("setNightMode", int.class);
        } catch (NoSuchMethodException e) {
            Logger.debug(TAG, clazz.getSimpleName() + ".setNightMode is absent");
            return null;
        }
    }

    private static void invoke(Method method, Object target, int mode) {
        if (method == null || target == null) {
            return;
        }
        try {
            method.invoke(target, mode);
        } catch (Exception e) {
            Logger.error(TAG, "setNightMode error: " + e);
        }
    }

    public static void setViewNightMode(View view, int mode) {
        invoke(VIEW_NIGHT_MODE, view, mode);
    }

    public static void setCanvasNightMode(Canvas canvas, int mode) {
        invoke(CANVAS_NIGHT_MODE, canvas, mode);
    }

    /**
     * Readies a canvas for a view's own colours, as the other draws do with setCanvasNightMode(canvas,
     * 0): night mode off. The caller gives the height of the text it draws under; that is no mode, and
     * the canvas stays where it is, since the caller places its drawing in the view's own coordinates.
     */
    public static void prepareCanvas(Canvas canvas, int textHeight) {
        setCanvasNightMode(canvas, 0);
    }
}
