package app.trace;

import com.vivo.vcode.Tracker;
import com.vivo.vcode.bean.SingleEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds one fault (trace) event, such as a failed jump, and hands it to the tracker: the event
 * id, the app's version, its type and level, the module and sub-module, and numbered params.
 */
public class TraceEventBuilder {
    private final int eventId;
    private final Map<String, String> params = new HashMap<>();
    private String moduleId = "";

    public TraceEventBuilder(int eventId, String versionName, int type, int level) {
        this.eventId = eventId;
        params.put("version", versionName);
        params.put("type", String.valueOf(type));
        params.put("level", String.valueOf(level));
    }

    public TraceEventBuilder setModuleId(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public TraceEventBuilder setSubModuleId(String subModuleId) {
        params.put("sub_module", subModuleId);
        return this;
    }

    public TraceEventBuilder putParam(int index, String value) {
        params.put("p" + index, value);
        return this;
    }

    public boolean report() {
        return Tracker.onSingleEvent(new SingleEvent(moduleId, String.valueOf(eventId), System.currentTimeMillis(), 0, params));
    }
}
