/*
 * A mutable holder for one stored file event with no logic of its own: each setter stores its
 * argument as given, with no checks, and each getter returns that field. Until a setter runs, the
 * numeric fields read 0 and the others read null.
 */
package app.entity;

import java.util.Map;

/**
 * One stored file event: its row id, module, record id, event id and time, upload retries, file id,
 * upload address, delay before upload and parameters.
 */
public class FileDbEntity {
    private int id;
    private String moduleId;
    private String rid;
    private String eventId;
    private long eventTime;
    /**
     * Only stored and read here; nothing in this class counts it up.
     */
    private int fileRetry;
    private String fileId;
    private String url;
    /**
     * No unit is fixed here; the value is held exactly as set.
     */
    private int delayTime;
    /**
     * The map itself is kept, not a copy, so later changes the caller makes to it show through
     * getParams.
     */
    private Map<String, String> params;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getFileRetry() {
        return fileRetry;
    }

    public void setFileRetry(int fileRetry) {
        this.fileRetry = fileRetry;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
