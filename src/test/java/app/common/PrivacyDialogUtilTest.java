/*
 * Robolectric tests of the privacy consent flow, through both the settings screen opened by its
 * shortcut intent and PrivacyDialogUtil.showPrivacyDialog as the launcher calls it. Each test
 * starts a fresh phone and app, with the tracker set up without a context, and then clicks the
 * dialog's buttons. It checks the stored agreement, whether the tracker has gained a context and
 * which listeners ran. shownDialog has to follow each request for the dialog, because it fails
 * unless the latest dialog is a showing PrivacyDialog.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.torviria.widget.privacycompliance.PrivacyDialog;
import com.vivo.privacycompliance.R;
import com.vivo.vcode.TrackerConfig;
import com.vivo.videowidgetmix.AppStart;
import com.vivo.videowidgetmix.activity.SettingsScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The privacy consent, asked on the settings screen and for the launcher through the provider. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrivacyDialogUtilTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The phone is set up before the app starts, and the tracker begins with a null context,
        // so a non-null context later shows that the app handed one over.
        AppStart.setUpPhone();
        TrackerConfig.init(null, false, null);
        app = AppStart.startApp();
    }

    /** No work of this test's app may run on into the next test's. */
    @After
    public void settle() throws Exception {
        SettingsScreen.drain();
    }

    private static PrivacyDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a showing PrivacyDialog; the second of idling then
        // lets work the dialog posted run before any button is clicked.
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (PrivacyDialog) dialog;
    }

    @Test
    public void theScreenAsksUntilTheUserAgreesAndOnlyThenTracks() throws Exception {
        Intent shortcut = new Intent(SettingsScreen.SHORTCUT_ACTION);
        SettingsScreen.open(app, shortcut);
        // Refusing leaves the statement unagreed and the tracker without a context, so opening the
        // same shortcut again shows the dialog again.
        shownDialog().findViewById(R.id.negativeButton).performClick();
        assertFalse(WidgetPrefs.isPermissionStatementAgreed(app));
        assertNull(TrackerConfig.getContext());

        SettingsScreen.open(app, shortcut);
        shownDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(WidgetPrefs.isPermissionStatementAgreed(app));
        assertNotNull(TrackerConfig.getContext());
    }

    @Test
    public void theLauncherAsksOnceThroughTheProvider() {
        List<String> answers = new ArrayList<>();
        // The agreed answer records whether a dialog came with it, which tells a click on a shown
        // dialog apart from an answer given without one.
        DialogInterface.OnClickListener agreed = (dialog, which) -> answers.add("agreed " + (dialog != null));
        DialogInterface.OnClickListener refused = (dialog, which) -> answers.add("refused");
        PrivacyDialogUtil.showPrivacyDialog(app, true, agreed, refused);
        PrivacyDialog dialog = shownDialog();
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(WidgetPrefs.isPermissionStatementAgreed(app));
        assertNotNull(TrackerConfig.getContext());

        // the provider now answers that it was shown and agreed: no second dialog
        PrivacyDialogUtil.showPrivacyDialog(app, true, agreed, refused);
        // The same dialog is still the latest, so the second call showed none, and its agreed
        // listener ran with a null dialog, which gives "agreed false".
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(List.of("agreed true", "agreed false"), answers);
    }

    @Test
    public void theLauncherAsksAgainAfterARefusal() {
        List<String> answers = new ArrayList<>();
        DialogInterface.OnClickListener agreed = (dialog, which) -> answers.add("agreed");
        DialogInterface.OnClickListener refused = (dialog, which) -> answers.add("refused");
        PrivacyDialogUtil.showPrivacyDialog(app, true, agreed, refused);
        shownDialog().findViewById(R.id.negativeButton).performClick();
        // After a refusal the launcher is asked again rather than treated as answered, and the
        // list of answers shows that each listener ran once, in order.
        PrivacyDialogUtil.showPrivacyDialog(app, true, agreed, refused);
        shownDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(List.of("refused", "agreed"), answers);
    }
}
