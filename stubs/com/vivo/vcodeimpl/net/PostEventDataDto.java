package com.vivo.vcodeimpl.net;

import java.util.List;

/**
 * Stand-in for the tracker SDK's upload body (the maker's usage tracker, whose code can't be had):
 * a header (app, version, upload time) and the events, written out as JSON with these field names.
 */
public class PostEventDataDto {
    private String appId;
    private long versionCode;
    private String versionName;
    private long uploadTime;
    private List<PostEvent> events;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setEvents(List<PostEvent> events) {
        this.events = events;
    }

    /** One event of the body. */
    public static class PostEvent {
        private String moduleId;
        private long no;
        private String eventId;
        private String rid;
        private long duration;
        private long ms;
        private int type;
        private String params;
        private int sct;
        private String st;
        private String to;

        public void setModuleId(String moduleId) {
            this.moduleId = moduleId;
        }

        public void setNo(long no) {
            this.no = no;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public void setRid(String rid) {
            this.rid = rid;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setMs(long ms) {
            this.ms = ms;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setParams(String params) {
            this.params = params;
        }

        public void setSct(int sct) {
            this.sct = sct;
        }

        public void setSt(String st) {
            this.st = st;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }
}
