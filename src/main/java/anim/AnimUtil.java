package anim;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Plays the animation of an icon whose drawable is animated; a still icon is left as it is.
 */
public final class AnimUtil {
    private AnimUtil() {
    }

    public static void startAnimation(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof Animatable animatable) {
            animatable.start();
        }
    }
}
