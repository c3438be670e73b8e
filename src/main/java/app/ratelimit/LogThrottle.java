/*
 * Process-wide, per-tag throttle for log output. allowLog records each call against that tag's
 * RateCounter, kept in a concurrent map, and returns false once the counter holds 299 or more
 * calls inside its one-second window. A null or empty tag is always allowed and never counted.
 */
package app.ratelimit;

import android.text.TextUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogThrottle {
    private static final String tag = RuleUtil.genTag(LogThrottle.class);
    private final Map<String, RateCounter> counters = new ConcurrentHashMap<>();

    private LogThrottle() {}

    public static LogThrottle getInstance() {
        return LogHolder.instance;
    }

    public boolean allowLog(String loggerTag) {
        if (TextUtils.isEmpty(loggerTag)) {
            return true;
        }
        RateCounter rateCounter;
        Object object = counters.computeIfAbsent(loggerTag, key -> new RateCounter());
        if (object == null) {
            rateCounter = new RateCounter();
        } else if (object instanceof RateCounter) {
            rateCounter = (RateCounter)object;
        } else {
            return true;
        }
        int count;
        synchronized (rateCounter) {
            rateCounter.record();
            count = rateCounter.count();
        }
        counters.put(loggerTag, rateCounter);
        // The count includes the current call. The 299th call within one second returns false and
        // logs the pause notice once; later calls return false silently until old timestamps age
        // out of the window.
        if (count >= 299) {
            if (count == 299) {
                LogUtil.i(tag, "TAG:" + loggerTag + " Log printing has reached 300 lines per second. so pause!!!");
            }
            return false;
        } else {
            return true;
        }
    }

    private static class LogHolder {
        private static final LogThrottle instance = new LogThrottle();
    }
}
