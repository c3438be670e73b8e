package transformer;

import android.view.View;

import com.vivo.videowidgetmix.ui.viewpager.ViewPager;

/**
 * Makes the card pager's page transformers.
 */
public final class PageTransformerFactory {
    /** Scale of a card one whole page away from the centre. */
    private static final float MIN_SCALE = 0.85f;

    private PageTransformerFactory() {
    }

    public static ViewPager.PageTransformer create(TransformType type) {
        if (type == TransformType.SCALE) {
            return PageTransformerFactory::scalePage;
        }
        return null;
    }

    /** Position 0 is the card on screen; at -1 or 1 and beyond a card is at MIN_SCALE. */
    private static void scalePage(View page, float position) {
        float scale = 1f - (1f - MIN_SCALE) * Math.min(1f, Math.abs(position));
        page.setPivotX(position < 0 ? page.getWidth() : 0);
        page.setPivotY(page.getHeight() / 2f);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
