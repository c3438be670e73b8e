package event;

/**
 * A stored event on its way up: its number, record id, event id, the event as JSON, the time it
 * was stored (ms) and the time it happened.
 */
public class EventRecord {
    private final long no;
    private final String rid;
    private final String eventId;
    private final String json;
    private final long ms;
    private final long eventTime;

    public EventRecord(long no, String rid, String eventId, String json, long ms, long eventTime) {
        this.no = no;
        this.rid = rid;
        this.eventId = eventId;
        this.json = json;
        this.ms = ms;
        this.eventTime = eventTime;
    }

    public long getNo() {
        return no;
    }

    public String getRid() {
        return rid;
    }

    public String getEventId() {
        return eventId;
    }

    public String getJson() {
        return json;
    }

    public long getMs() {
        return ms;
    }

    public long getEventTime() {
        return eventTime;
    }
}
