/*
 * Per-tag rate check that returns status codes: checkLimit records the call in the tag's
 * RateCounter and returns -2 once the one-second count reaches the caller's threshold, -1 for an
 * empty tag, and 1 otherwise.
 */
package app.ratelimit;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThrottleManager {
    // 保存tag 和它对应的计时器
    private final Map<String, RateCounter> counters = new ConcurrentHashMap<>();

    public static ThrottleManager getInstance() {
        return ThrottleHolder.instance;
    }

    private static class ThrottleHolder {
        private static final ThrottleManager instance = new ThrottleManager();
    }

    public int checkLimit(String tag, int threshold) {
        if (TextUtils.isEmpty(tag)) {
            return -1;
        }
        RateCounter counter;
        counter = counters.computeIfAbsent(tag, k -> new RateCounter());
        counter.record();
        counters.put(tag, counter);
        // The count includes this call, so a threshold of 5 blocks the fifth call within one
        // second.
        if (counter.count() >= threshold) {
            return -2; // 达到限制，阻塞中
        }
        return 1;
    }
    private ThrottleManager() {}
}
