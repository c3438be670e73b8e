/*
 * Checks that the HandOffSettingTools readers report a switch as on or off from rows in
 * HandOffSettingsProvider, and that an observer hears row changes until it is disposed. setUp
 * registers the provider under the tools' authority, so every read and update goes through the
 * content resolver to that provider. setSwitch writes one row per key, with an enable value and an
 * optional permission extra, and each test then reads or observes the result.
 */
package com.vivo.handoff.appsdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.vivo.handoff.settings.HandOffSettingsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The hand-off switches, read from and observed on the hand-off settings provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandOffSettingToolsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registering the provider under HandOffSettingTools.AUTHORITY is what lets resolver calls
        // on SETTING_URI, made both here and inside the readers, reach a provider instance.
        Robolectric.setupContentProvider(HandOffSettingsProvider.class, HandOffSettingTools.AUTHORITY);
    }

    private void setSwitch(String key, int enable, Boolean permission) {
        ContentValues values = new ContentValues();
        values.put(HandOffSettingsProvider.COLUMN_ENABLE, enable);
        // A null permission leaves the extra out of the row entirely, so one test can check the
        // absent case separately from an explicit false.
        if (permission != null) {
            values.put(HandOffSettingsProvider.EXTRA_CONNECT_BASE_PERMISSION, permission);
        }
        // The key is appended as a path segment, for example SETTING_URI + "/" + SETTING_VIDEO,
        // and no selection is passed, so the row is named only by the path.
        context.getContentResolver().update(
                Uri.parse(HandOffSettingTools.SETTING_URI + "/" + key), values, null, null);
    }

    @Test
    public void videoSwitchNeedsVideoAndMasterSwitchWithPermission() {
        // With no row written yet, the reader has to answer off instead of failing.
        assertFalse("no rows", HandOffSettingTools.isVideoHandoffEnable(context));

        setSwitch(HandOffSettingTools.SETTING_APP, 1, true);
        setSwitch(HandOffSettingTools.SETTING_VIDEO, 1, true);
        assertTrue(HandOffSettingTools.isVideoHandoffEnable(context));

        // The app row stays on here, so the change to off comes only from the video row dropping
        // to 0.
        setSwitch(HandOffSettingTools.SETTING_VIDEO, 0, true);
        assertFalse("video switch off", HandOffSettingTools.isVideoHandoffEnable(context));
    }

    @Test
    public void switchWithoutPermissionExtraReadsOff() {
        // The enable value is 1 in both calls, yet the switch reads off when the permission extra
        // is missing and also when it is false.
        setSwitch(HandOffSettingTools.SETTING_APP, 1, null);
        assertFalse(HandOffSettingTools.isHandOffEnable(context));
        setSwitch(HandOffSettingTools.SETTING_APP, 1, false);
        assertFalse(HandOffSettingTools.isHandOffEnable(context));
    }

    @Test
    public void observerIsToldWhenTheRowChangesUntilDisposed() {
        AtomicInteger changes = new AtomicInteger();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        };
        HandOffSettingTools.HandOffDisposable disposable =
                HandOffSettingTools.observerVideoEnable(context, observer);

        setSwitch(HandOffSettingTools.SETTING_VIDEO, 1, true);
        // Idling the main looper runs any change notification queued there before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.get());

        // Once disposed, the observer no longer counts, so the later update to 0 leaves the count
        // at 1.
        disposable.dispose(context);
        assertTrue(disposable.isDisposable());
        setSwitch(HandOffSettingTools.SETTING_VIDEO, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.get());
    }
}
