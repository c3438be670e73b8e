package util;

import android.text.TextUtils;

import com.vivo.vcodeimpl.db.interf.VersionInfo;
import com.vivo.vcodeimpl.net.PostEventDataDto;

/** Fills the parts of an upload body that every request shares. */
public final class PostDataHelper {
    /** The type of a single event, the only kind EventUploadRequest sends. */
    public static final int TYPE_SINGLE = 1;

    private PostDataHelper() {
    }

    public static void fillHeader(PostEventDataDto dto, String appId, VersionInfo versionInfo) {
        dto.setAppId(appId);
        if (versionInfo != null) {
            dto.setVersionCode(versionInfo.getVersionCode());
            dto.setVersionName(versionInfo.getVersionName());
        }
        dto.setUploadTime(System.currentTimeMillis());
    }

    public static void fillEvent(PostEventDataDto.PostEvent event, String appId, String eventId) {
        event.setModuleId(appId);
        event.setEventId(eventId);
    }

    /** 0 for an event without an id. */
    public static int getEventType(String eventId) {
        return TextUtils.isEmpty(eventId) ? 0 : TYPE_SINGLE;
    }
}
