/*
 * Sliding one-second window of call times: record appends the current elapsed-realtime value and
 * prunes expired entries from the front, and count returns how many remain. Both hold lock, which
 * is public so callers can share it.
 */
package app.ratelimit;

import android.os.SystemClock;

import util.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RateCounter {
    private final List<Long> timestamps = new ArrayList<>();
    public final Object lock = new Object();

    private void prune(long now) {
        if (CollectionUtils.isEmpty(timestamps)) {
            return;
        }
        Iterator<Long> iterator = timestamps.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object == null) {
                iterator.remove();
            } else if (object instanceof Long) {
                if (Math.abs(now - (Long)object) > 1000) {
                    iterator.remove();
                } else {
                    // Times are appended in rising order, so the first entry within 1000 ms ends
                    // the scan, because every later entry is newer.
                    break;
                }
            }
        }
    }

    public void record() {
        long now = SystemClock.elapsedRealtime();
        synchronized (lock) {
            timestamps.add(now);
            prune(now);
        }
    }

    public int count() {
        synchronized (lock) {
            return timestamps.size();
        }
    }
}
