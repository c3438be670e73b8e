/*
 * Mirrors the integer system setting user_experience_improve_plan as a boolean singleton. It reads
 * the setting when the instance is built and rereads it whenever a registered ContentObserver
 * reports a change. register and unregister are synchronized and guarded by a flag, so repeated
 * calls add or remove the observer only once.
 */
package experience;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;

/**
 * Experience Improve Plan configuration manager
 *
 */
public final class ExperienceManager {

    private static final String TAG = RuleUtil.genTag(ExperienceManager.class);

    /**
     * Field initializers run in order, so context is set before resolver and before
     * loadEnabledState uses it.
     */
    private final Context context = TrackerConfigImpl.getInstance().getContext();

    /**
     * The null Handler means onChange is not posted to any Handler's looper.
     */
    private final PlanObserver observer = new PlanObserver(null);

    private final ContentResolver resolver = context.getContentResolver();

    /**
     * volatile lets isEnabled on other threads see the value written by the observer's onChange.
     */
    private volatile boolean enabled = loadEnabledState();

    private boolean registered;

    /**
     * The nested holder class delays creation until the first getInstance call, and class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        // An Android context held in a static field may leak memory (StaticFieldLeak)
        @SuppressLint("StaticFieldLeak")
        private static final ExperienceManager INSTANCE = new ExperienceManager();
    }

    public static ExperienceManager getInstance() {
        return Holder.INSTANCE;
    }

    private ExperienceManager() { }

    private boolean loadEnabledState() {
        // Only the value 1 means enabled. A missing setting defaults to 0, which gives false.
        return Settings.System.getInt(
                context.getContentResolver(),
                "user_experience_improve_plan", 0) == 1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void register() {
        if (!registered) {
            Uri eipUri = Settings.System.getUriFor("user_experience_improve_plan");
            // notifyForDescendants is false, so only this exact setting URI triggers onChange.
            context.getContentResolver().registerContentObserver(eipUri, false, observer);
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            resolver.unregisterContentObserver(observer);
            registered = false;
        }
    }

    private class PlanObserver extends ContentObserver {

        private PlanObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            enabled = loadEnabledState();
            LogUtil.i(TAG, "onChange:" + enabled);
        }

    }
}
