/*
 * Shows the tips popup under Robolectric and checks its text, its close icon and where VTipsLayout
 * reserves room for the arrow. The show helper attaches a new anchor view, sets the arrow gravity,
 * text and close icon on a new popup, and shows it as a drop-down. It then drains the main looper,
 * so layout is finished before any bounds or visibility are read.
 */
package com.torviria.widget.tipspopupwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tips popup as the settings screen shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TipsPopupTest {

    /**
     * setup() drives the Activity through its lifecycle to a visible window, so the anchor set as
     * content view can host a drop-down.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private TipsPopupWindow show(int gravity) {
        View anchor = new View(activity);
        // Each call replaces the content view, so each of the three shows in the arrow test
        // anchors to its own new view.
        activity.setContentView(anchor);
        TipsPopupWindow popup = new TipsPopupWindow(activity, 400);
        popup.setArrowGravity(gravity);
        TipsContent content = popup.setText("Drag to sort the apps");
        content.showClose();
        popup.showAsDropDown(anchor, 0, 0, Gravity.START);
        // Idling runs the posted show and layout passes; without it the child bounds read below
        // would still be zero.
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    @Test
    public void showsTheTextAndTheCloseIconDismissesIt() {
        TipsPopupWindow popup = show(Gravity.TOP | Gravity.LEFT);
        assertTrue(popup.isShowing());
        TextView text = popup.getContentView().findViewById(R.id.tips_text);
        assertEquals("Drag to sort the apps", text.getText().toString());
        assertTrue(text.isShown());
        View close = popup.getContentView().findViewById(R.id.tips_img);
        assertTrue(close.isShown());
        close.performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void arrowRoomGoesOnTheSideItPoints() {
        // The expected reserve is read from resources, so the assertions hold at any screen
        // density.
        int arrow = activity.getResources().getDimensionPixelSize(R.dimen.torviria_vtipspopupwindow_arrow_height_rom13_5);
        VTipsLayout top = (VTipsLayout) show(Gravity.TOP | Gravity.LEFT).getContentView();
        // With TOP|LEFT the reserve is vertical: the child starts arrow pixels down and ends at
        // the layout's bottom.
        assertEquals(arrow, top.getChildAt(0).getTop());
        assertEquals(top.getChildAt(0).getBottom(), top.getHeight());

        VTipsLayout bottom = (VTipsLayout) show(Gravity.BOTTOM).getContentView();
        assertEquals(0, bottom.getChildAt(0).getTop());
        // For BOTTOM the room moves below the child, so the height is the child's bottom plus
        // arrow.
        assertEquals(bottom.getChildAt(0).getBottom() + arrow, bottom.getHeight());

        VTipsLayout left = (VTipsLayout) show(Gravity.LEFT).getContentView();
        // Plain LEFT reserves horizontally: the child starts arrow pixels in from the left and
        // ends at the right edge.
        assertEquals(arrow, left.getChildAt(0).getLeft());
        assertEquals(left.getChildAt(0).getRight(), left.getWidth());
    }
}
