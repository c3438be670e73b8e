/*
 * Drives the app's transfer service through its binder, as the phone-clone app would, with one
 * Robolectric process playing both phones. setUp resets the engine and transfer singletons,
 * installs two packages and waits for queued database work; each test then binds a fresh service.
 * The round trip backs the order and consent up, wipes the provider tables and shared preferences,
 * restarts the application and restores. It checks consent at once and the order only after the
 * five-second delayed reload. The other tests feed unreadable payloads and pairs of device info,
 * then check the result codes.
 */
package com.vivo.videowidgetmix.easytransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import app.common.WidgetPrefs;
import app.transfer.TransferManager;
import app.widget.VideoMixManager;

import com.vivo.easytransfer.chunk.ProgressCallBack;
import com.vivo.easytransfer.service.EasyTransferService;
import com.vivo.videowidgetmix.EngineReset;
import com.vivo.videowidgetmix.VideoMixApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Phone-to-phone transfer: the phone-clone app moves the widget's app order and consent between phones. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneTransferTest {
    /**
     * The provider paths the new-phone step deletes from; a table left out here keeps its rows
     * through the simulated data clear, and the empty-order check can then fail.
     */
    private static final String[] PROVIDER_TABLES = {"detail", "sort", "show", "ohter_app", "mystery"};

    private VideoMixApplication app;

    @Before
    public void setUp() throws Exception {
        // Resets the singletons before each test so state built by an earlier test's engine or
        // transfer manager does not carry over.
        start();
        app = (VideoMixApplication) RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{"com.tencent.qqlive", "com.youku.phone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Registers the package with Robolectric's package manager so lookups for it find an
            // installed app.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Lets work queued during start-up finish before a test reads any state.
        settle();
    }

    /** An app start on this process's data: the engine's and the transfer's singletons made anew. */
    private void start() throws Exception {
        EngineReset.reset();
        // Clears the private static field by reflection so the next TransferManager access builds
        // a new instance; if the field is renamed, getDeclaredField throws NoSuchFieldException
        // and every test fails in setUp.
        Field instance = TransferManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper's work and waits for the database tasks queued so far. */
    private static void settle() throws InterruptedException {
        // Idles the main looper first so that work it hands to the serial executor is queued ahead
        // of the latch task.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The second idle runs main-thread callbacks those tasks posted, such as onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EasyTransferService.TransferBinder bind() {
        // Binds with a null intent; the cast holds only while the service's onBind returns a
        // TransferBinder.
        return (EasyTransferService.TransferBinder) Robolectric.buildService(VideoMixTransferService.class)
                .create().get().onBind(null);
    }

    /**
     * Records each finish code in order, and whether any progress count went past its max.
     */
    private static final class Progress implements ProgressCallBack {
        final List<Integer> finished = new ArrayList<>();
        boolean pastMax;

        @Override
        public void onStart(int code) {
        }

        @Override
        public void onProgressCount(long max, long count) {
            // The OR keeps the flag set once a report overshoots: max 3 with count 4 sets it, and
            // a later count 2 does not clear it.
            pastMax |= count > max;
        }

        @Override
        public void onProgressSize(long max, long size) {
        }

        @Override
        public void onFinish(int code) {
            finished.add(code);
        }
    }

    @Test
    public void backupThenRestoreIntoClearedDataGivesTheSameOrderAndConsent() throws Exception {
        WidgetPrefs.setPermissionStatementAgreed(app);
        // Saves the order 10003 then 10001; settle lets the write reach the database before backup
        // reads it.
        VideoMixManager.getInstance(app).updateSortItemList(Arrays.asList(10003, 10001), false);
        settle();

        // the old phone: the phone-clone app exchanges device info, then backs the data up
        EasyTransferService.TransferBinder oldPhone = bind();
        // begin must succeed in backup mode before getInfo and backup are used.
        assertTrue(oldPhone.begin(EasyTransferService.MODE_BACKUP));
        String oldInfo = oldPhone.getInfo(0x1000);
        Progress backup = new Progress();
        byte[] data = oldPhone.backup(backup);
        assertNotNull(data);
        // Exactly one onFinish call, with code 0.
        assertEquals(Arrays.asList(0), backup.finished);

        // the new phone: the same app with its data cleared, started afresh
        ContentResolver resolver = app.getContentResolver();
        for (String table : PROVIDER_TABLES) {
            resolver.delete(Uri.parse("content://com.vivo.videowidgetmix.provider/" + table), null, null);
        }
        // commit writes synchronously, so the cleared preferences are stored before the restart
        // reads them.
        app.getSharedPreferences("video_widget_mix_sp", Context.MODE_PRIVATE).edit().clear().commit();
        start();
        // start clears the singletons and onCreate runs again, mimicking a cold start on the
        // cleared data.
        app.onCreate();
        settle();
        assertFalse(WidgetPrefs.isPermissionStatementAgreed(app));
        assertTrue(VideoMixManager.getInstance(app).getSortList().isEmpty());

        EasyTransferService.TransferBinder newPhone = bind();
        assertTrue(newPhone.begin(EasyTransferService.MODE_RESTORE));
        // The new phone receives the old phone's info under the same key it was read from.
        assertTrue(newPhone.setInfo(0x1000, oldInfo));
        assertEquals(1, new JSONObject(newPhone.getInfo(0xA000)).getInt("code"));
        Progress restore = new Progress();
        assertEquals(0, newPhone.restore(data, restore));
        assertEquals(Arrays.asList(0), restore.finished);
        assertTrue(WidgetPrefs.isPermissionStatementAgreed(app));
        // a second restore in the same process counts its progress afresh
        Progress again = new Progress();
        // A second restore on the same binder; pastMax staying false shows that the count does not
        // carry over from the first restore.
        assertEquals(0, newPhone.restore(data, again));
        assertEquals(Arrays.asList(0), again.finished);
        assertFalse(again.pastMax);

        // the engine reloads the order 5 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(Arrays.asList(10003, 10001), VideoMixManager.getInstance(app).getSortList());
    }

    @Test
    public void dataTheAppCannotReadFinishesWithAFailure() throws Exception {
        EasyTransferService.TransferBinder newPhone = bind();
        // Each payload differs from readable data in one way: version 0, no setting_cp_array, or
        // an entry with no setting_cp_sort.
        for (String json : new String[]{
                "{\"transfer_version\":0,\"setting_cp_array\":[{\"setting_cp_id\":10003,\"setting_cp_sort\":0}]}",
                "{\"transfer_version\":2,\"permission_agreed\":true}",
                "{\"transfer_version\":2,\"setting_cp_array\":[{\"setting_cp_id\":10003}]}"}) {
            Progress restore = new Progress();
            // The JSON serves as the assertion message, naming the payload that failed.
            assertEquals(json, -1, newPhone.restore(json.getBytes(), restore));
            assertEquals(json, Arrays.asList(-1), restore.finished);
        }
        settle();
        // No rejected payload left a partial order behind.
        assertTrue(VideoMixManager.getInstance(app).getSortList().isEmpty());
    }

    @Test
    public void compatibilityCodesCompareTheDeviceTypes() throws Exception {
        EasyTransferService.TransferBinder phone = bind();
        assertTrue(phone.begin(EasyTransferService.MODE_RESTORE));
        assertEquals(1, new JSONObject(phone.getInfo(0x4000)).getInt("support"));
        String phoneInfo = phone.getInfo(0x2000);
        // This device reports deviceType 1, which the later cases compare against.
        assertEquals(1, new JSONObject(phoneInfo).getInt("deviceType"));

        // old phone's view of the new one: same type, then asked again once the info is used up
        assertTrue(phone.setInfo(0x2000, phoneInfo));
        JSONObject same = new JSONObject(phone.getInfo(0x9000));
        assertEquals(1, same.getInt("code"));
        assertEquals(1, same.getInt("data"));
        assertFalse(same.has("permissions"));
        // Asked a second time, once the stored info has been used, the code becomes -32768.
        assertEquals(-32768, new JSONObject(phone.getInfo(0x9000)).getInt("code"));
        phone.setInfo(0x2000, "{\"deviceType\":2,\"systemVersion\":35}");
        // A peer with deviceType 2 against this device's 1 gives -32 under this key.
        assertEquals(-32, new JSONObject(phone.getInfo(0x9000)).getInt("code"));

        // new phone's view of the old one
        phone.setInfo(0x1000, "{\"deviceType\":2,\"systemVersion\":35}");
        // The same type mismatch reported under 0x1000 gives -16 instead.
        assertEquals(-16, new JSONObject(phone.getInfo(0xA000)).getInt("code"));
        phone.setInfo(0x1000, "{\"deviceType\":3,\"systemVersion\":35}");
        JSONObject other = new JSONObject(phone.getInfo(0xA000));
        // Type 3 gives -16384 while support still reads 1.
        assertEquals(-16384, other.getInt("code"));
        assertEquals(1, other.getInt("support"));

        // 0x1000 wins over 0x2000; a key the app doesn't know falls to the SDK
        phone.setInfo(0x2000, phoneInfo);
        assertEquals(1, new JSONObject(phone.getInfo(0xB000)).getInt("code"));
        // A key the app does not handle yields null from getInfo and false from setInfo.
        assertNull(phone.getInfo(0x8000));
        assertFalse(phone.setInfo(0x4000, phoneInfo));
    }
}
