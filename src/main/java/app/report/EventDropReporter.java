package app.report;

import android.text.TextUtils;

import com.vivo.vcode.Tracker;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.module.CommonEventUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports events the tracker dropped as the module's exception event: type says why (0 trimmed
 * from storage, 3 not stored), ids lists the events.
 */
public final class EventDropReporter {
    private static final EventDropReporter INSTANCE = new EventDropReporter();

    private EventDropReporter() {
    }

    public static EventDropReporter getInstance() {
        return INSTANCE;
    }

    public void reportFailedEvent(String moduleId, int type, String eventId) {
        reportDeletedEvents(moduleId, type, new String[]{eventId});
    }

    /** Null ids and ones that are empty are left out; nothing is reported when none is left. */
    public void reportDeletedEvents(String moduleId, int type, String[] eventIds) {
        if (TextUtils.isEmpty(moduleId) || eventIds == null) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (String id : eventIds) {
            if (!TextUtils.isEmpty(id)) {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
        }
        if (ids.length() == 0) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(type));
        params.put("ids", ids.toString());
        Tracker.onSingleEvent(new SingleEvent(moduleId, CommonEventUtil.getExceptionEventId(moduleId),
                System.currentTimeMillis(), 0, params));
    }
}
