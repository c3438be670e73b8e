/*
 * Exercises the privacy consent dialog and VPrivacyComplianceView in a Robolectric activity. One
 * test builds a PrivacyDialog through its Builder, shows it, lets the main looper run the view's
 * entrance, and clicks both buttons through to the PrivacyButtonListener. The others create the
 * view directly and check three things: its navigation-bar spacer, its content width on a tablet,
 * and that onResponsiveLayout leaves the configuration's font scale alone when
 * is_adapter_text_size is false.
 */
package com.torviria.widget.privacycompliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.torviria.widget.responsive.ResponsiveState;
import com.vivo.privacycompliance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Privacy consent, library half: the dialog built as PrivacyDialogUtil builds it, and its view's layout rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrivacyDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Advances the main looper's clock so posted work and animations within that span run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void agreeAndDisagreeReachTheListener() {
        // isFirstStart is a static flag, set before the Builder creates the dialog's view.
        VPrivacyComplianceView.isFirstStart = true;
        PrivacyDialog.Builder builder = new PrivacyDialog.Builder(activity);
        builder.setIcon(new ColorDrawable(Color.BLUE));
        builder.setAppName("Video Widget");
        builder.setPrivacyState("Read the privacy statement before you go on.");
        builder.setPositiveText("Agree");
        builder.setNegativeText("Disagree");
        builder.setCancelable(false);
        PrivacyDialog dialog = builder.create();
        List<String> clicks = new ArrayList<>();
        dialog.setButtonListener(new PrivacyButtonListener() {
            @Override
            public void onAgree(DialogInterface d, int which) {
                assertSame(dialog, d);
                clicks.add("agree " + which);
            }

            @Override
            public void onDisagree(DialogInterface d, int which) {
                assertSame(dialog, d);
                clicks.add("disagree " + which);
            }
        });
        // Before the dialog is shown, the app content is still invisible.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.appContent).getVisibility());
        dialog.setCanceledOnTouchOutside(true);
        // create() runs before the wrapped dialog is shown.
        dialog.create();
        dialog.getDialog().show();
        // One second of looper time covers the entrance.
        idle(1000);

        // The dialog started the view's entrance, which ends with the real content shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.appContent).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.appCenter).getVisibility());
        assertEquals("Video Widget", ((TextView) dialog.findViewById(R.id.appName)).getText().toString());

        // Each click reaches the listener with the PrivacyDialog itself as the DialogInterface,
        // plus BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog.findViewById(R.id.positiveButton).performClick();
        dialog.findViewById(R.id.negativeButton).performClick();
        assertEquals(List.of("agree " + DialogInterface.BUTTON_POSITIVE, "disagree " + DialogInterface.BUTTON_NEGATIVE), clicks);
    }

    /**
     * A new view is built for each call, so it reads the setting as it stands at that moment.
     * idle(0) runs what was posted during creation.
     */
    private int navigationSpace() {
        VPrivacyComplianceView view = new VPrivacyComplianceView(activity);
        activity.setContentView(view);
        idle(0);
        return view.findViewById(R.id.bottom_space_navigationbar).getLayoutParams().height;
    }

    @Test
    public void navigationBarSpaceOnlyWithButtonNavigationInPortrait() {
        // With the gesture setting unset, the spacer has no height. With navigation_gesture_on set
        // to 0, it takes the platform's navigation_bar_height.
        assertEquals(0, navigationSpace());
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_gesture_on", 0);
        // The platform dimension is looked up by name from the android package.
        int bar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        assertTrue(bar > 0);
        assertEquals(bar, navigationSpace());
    }

    @Test
    @Config(qualifiers = "sw600dp-port")
    public void tabletContentKeepsItsWidth() {
        VPrivacyComplianceView view = new VPrivacyComplianceView(activity);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getResources().getConfiguration().orientation);
        // The sw600dp portrait qualifiers give the content the pad width dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.origin_privacy_view_content_width_pad_rom13_5),
                view.findViewById(R.id.privacy_compliance_content).getLayoutParams().width);
    }

    @Test
    public void fixedTextSizeLeavesTheUsersNewFontScale() {
        VPrivacyComplianceView view = new VPrivacyComplianceView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.is_adapter_text_size, "false").build());
        Configuration configuration = activity.getResources().getConfiguration();
        ResponsiveState state = new ResponsiveState();
        // A responsive state in portrait with windowStatus 16 is enough for the view's layout
        // pass.
        state.windowStatus = 16;
        state.orientation = Configuration.ORIENTATION_PORTRAIT;
        configuration.fontScale = 1.3f;
        view.onResponsiveLayout(configuration, state, false);
        // The user's 1.3 scale is left unchanged.
        assertEquals(1.3f, configuration.fontScale, 0f);

        // The user goes back to the default font size before the next layout pass.
        configuration.fontScale = 1.0f;
        // A second pass after the user goes back to 1.0 keeps 1.0 as well.
        view.onResponsiveLayout(configuration, state, false);
        assertEquals(1.0f, configuration.fontScale, 0f);
    }
}
