package report;

import app.report.EventDropReporter;

/** Reports an event that could not be sent, with the reason's code, as a dropped event. */
public final class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void reportError(String appId, int code, String eventId) {
        EventDropReporter.getInstance().reportFailedEvent(appId, code, eventId);
    }
}
