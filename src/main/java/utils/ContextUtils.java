/*
 * Finds the activity behind a context, and updates a view's layout height only when it changes.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

public final class ContextUtils {
    private ContextUtils() {
    }

    /**
     * The activity a context stands for, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity getActivity(Context context) {
        // An Activity is itself a ContextWrapper, so it is tested inside the loop; the loop stops
        // at the first context that is not a wrapper, null included.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params is left alone, and an unchanged height skips
        // setLayoutParams and the layout request that comes with it.
        if (params != null && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
