/*
 * Checks VToolbar's normal title and the layout of its edit mode under Robolectric, in a toolbar
 * set as an Activity's content at 120 pixels high. The normal-mode test sets the heading flag, a
 * title margin and the text, then reads the toolbar's first child. The edit helper turns on edit
 * mode and fills both button texts and the centre title on the layout that getEditLayout returns.
 * It then idles the looper, so every later assertion reads settled bounds: button edges in
 * left-to-right and right-to-left locales, a centred visible title, the right button's loading
 * swap, and the red underline drawn once enabled.
 */
package com.torviria.widget.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The toolbar: its title, and its edit mode's two buttons around a centred title. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VToolbarTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private VToolbar show() {
        VToolbar toolbar = new VToolbar(activity);
        // The fixed 120-pixel height gives the toolbar a definite size, so the positions of its
        // children can be compared.
        activity.setContentView(toolbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        return toolbar;
    }

    /**
     * Runs pending layout and posted work on the main looper, so bounds and isShown are current.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titleShownAsTheSettingsScreenSetsIt() {
        VToolbar toolbar = show();
        toolbar.showInCenter(false);
        toolbar.setHeadingLevel(1, false);
        toolbar.setTitleMarginDimen(48);
        toolbar.setTitle("Video widget settings");
        idle();
        // The title is expected as the toolbar's first child; the edit-mode test also hides that
        // same child.
        TextView title = (TextView) toolbar.getChildAt(0);
        assertTrue(title.isShown());
        assertEquals("Video widget settings", title.getText().toString());
        assertTrue(title.isAccessibilityHeading());
        // The margin is given in dp and compared in pixels. For example, 48 at density 1.5 rounds
        // to 72, and at 2.0 it is 96.
        assertEquals(Math.round(48 * activity.getResources().getDisplayMetrics().density), title.getLeft());
        assertFalse(toolbar.getEditLayout().isShown());
    }

    private VEditLayout edit(VToolbar toolbar) {
        // Edit mode is switched on before the texts are set. The texts go to the VEditLayout
        // instance the toolbar hands back.
        toolbar.setEditMode(true);
        VEditLayout edit = toolbar.getEditLayout();
        edit.setLeftButtonText("Cancel");
        edit.setRightButtonText("Done");
        edit.setCenterTitleText("2 selected");
        idle();
        return edit;
    }

    @Test
    public void editModeLaysOutTwoButtonsAroundTheTitle() {
        VToolbar toolbar = show();
        VEditLayout edit = edit(toolbar);
        assertTrue(edit.isShown());
        assertFalse(toolbar.getChildAt(0).isShown());
        View left = edit.getLeftButton();
        View right = edit.getRightButton();
        TextView title = edit.getCenterTitle();
        assertEquals(0, left.getLeft());
        assertEquals(edit.getWidth(), right.getRight());
        assertTrue(title.getLeft() >= left.getRight() && title.getRight() <= right.getLeft());
        // The title's left gap equals its right gap to the layout's edges, so it is centred across
        // the full width, not just between the buttons.
        assertEquals(title.getLeft(), edit.getWidth() - title.getRight());
        // A non-zero alpha shows the title colour is not fully transparent.
        assertNotEquals(0, Color.alpha(title.getCurrentTextColor()));

        // The right button can show a loading animation in place of its text, then the text again.
        AnimationDrawable loading = new AnimationDrawable();
        loading.addFrame(new ColorDrawable(Color.GRAY), 100);
        loading.addFrame(new ColorDrawable(Color.DKGRAY), 100);
        edit.startRightButtonLoading(loading);
        assertTrue(edit.isRightButtonLoading());
        // While loading, the button's text reads as empty. finishRightButtonLoading puts back the
        // text it is given and clears the loading state.
        assertEquals("", edit.getRightButtonText().toString());
        edit.finishRightButtonLoading("Done");
        assertFalse(edit.isRightButtonLoading());
        assertEquals("Done", edit.getRightButtonText().toString());
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftMirrorsTheButtons() {
        VEditLayout edit = edit(show());
        assertEquals(edit.getWidth(), edit.getLeftButton().getRight());
        assertEquals(0, edit.getRightButton().getLeft());
        assertSame(edit.getLeftButton(), edit.findViewById(R.id.torviria_vtoolbar_edit_left_button_rom14_0));
    }

    @Test
    public void titleUnderlineIsDrawnOnceTurnedOn() {
        VEditLayout edit = edit(show());
        edit.updateSecondTitleHorLineColor(Color.RED);
        edit.setSecondTitleHorLineVisibility(true);
        List<Integer> rectColors = new ArrayList<>();
        // This Canvas subclass records the paint colour of every drawRect call instead of drawing
        // it. The test then only needs some rectangle to have been painted red after the underline
        // is made visible.
        edit.draw(new Canvas(Bitmap.createBitmap(edit.getWidth(), edit.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rectColors.add(paint.getColor());
            }
        });
        assertTrue(rectColors.contains(Color.RED));
    }
}
