/*
 * Builds a request that uploads a batch of stored event records. buildRequestBody turns each
 * record's JSON into a SingleEvent, filters its params, copies its fields into a PostEvent, and
 * serializes the whole batch to JSON. getBody encodes that JSON as UTF-8. createRequestConfig
 * sends it as a signed octet-stream, compressed and encrypted according to the constructor flags,
 * and createResponseParser reads the reply as JSON. Records whose JSON cannot be parsed are
 * reported with error code 100 and left out of the body.
 */
package app.upload;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import request.BaseRequest;
import request.RequestConfig;
import request.ResponseListener;
import request.ResponseParser;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.tests.TestUtil;
import com.vivo.vcodecommon.JsonUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.db.interf.VersionInfo;
import com.vivo.vcodeimpl.net.PostEventDataDto;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import util.ParamsFilter;
import util.ParamsUtil;
import util.PostDataHelper;

public class EventUploadRequest extends BaseRequest<JSONObject> {
    private static final String TAG = RuleUtil.genTag(EventUploadRequest.class);
    /**
     * Uploaded in list order; any record that fails to parse is dropped from the body.
     */
    private final List<event.EventRecord> events;
    private final String url;
    private final VersionInfo versionInfo;
    private boolean compressed;

    private boolean encrypted;

    /**
     * Passes null as the base request's second argument and keeps every argument for later calls
     * that build the body and config.
     */
    EventUploadRequest(String appId, @NonNull ResponseListener<JSONObject> listener,
            @NonNull List<event.EventRecord> events,
            String url, VersionInfo versionInfo, boolean compress, boolean encrypt) {
        super(appId, null, listener);
        this.events = events;
        this.url = url;
        this.versionInfo = versionInfo;
        this.compressed = compress;
        this.encrypted = encrypt;
    }

    /**
     * Returns null when beginIndex is past the end and clamps endIndex to the length, so "abcdef"
     * from 4 to 10 gives "ef".
     */
    public static String safeSubstring(String originalString, int beginIndex, int endIndex) {
        String returnString = null;
        if (beginIndex > originalString.length()) {
            return returnString;
        }
        if (endIndex > originalString.length()) {
            returnString = originalString.substring(beginIndex);
        } else {
            returnString = originalString.substring(beginIndex, endIndex);
        }
        return returnString;
    }

    /**
     * defaulelen must be positive; an 8000-character string with length 3800 rounds up to three
     * chunks of 3800, 3800 and 400.
     */
    public static void logLongString(String longstr, int defaulelen) {
        int loglen = defaulelen;
        if (longstr.length() <= loglen) {
            LogUtil.d(TAG, "upload single list: " + longstr);
        } else {
            int chunkCount = longstr.length() / loglen;
            if (longstr.length() % loglen != 0) {
                chunkCount++;
            }
            for (int i = 0; i < chunkCount; i++) {
                String str = safeSubstring(longstr, i * loglen, loglen * (i + 1));
                LogUtil.d(TAG, "upload single list: " + str);
            }
        }
    }

    /**
     * Rebuilt on every call from the current events list, together with the header filled from
     * appId and versionInfo.
     */
    private String buildRequestBody() {
        LogUtil.i(TAG, "upload single " + this.appId);
        PostEventDataDto postEventData = new PostEventDataDto();
        PostDataHelper.fillHeader(postEventData, this.appId, versionInfo);
        List<PostEventDataDto.PostEvent> postEventList = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            event.EventRecord eventRecord = events.get(i);
            SingleEvent singleEvent = JsonUtil.json2singleEvent(eventRecord.getJson());
            if (singleEvent == null) {
                // Code 100 flags a record whose stored JSON did not parse; the loop then goes on
                // without it.
                report.ErrorReporter.getInstance().reportError(this.appId, 100, eventRecord.getEventId());
            } else {
                // Use the filtered params when the filter returns a replacement
                Map<String, String> map = singleEvent.getParams();
                Map<String, String> dropMap =
                        ParamsFilter.filterParams(singleEvent.getModuleId(), singleEvent.getEventId(), map);
                // A null result from the filter keeps the original params unchanged.
                if (dropMap != null) {
                    map = dropMap;
                }
                PostEventDataDto.PostEvent postEvent = new PostEventDataDto.PostEvent();
                PostDataHelper.fillEvent(postEvent, this.appId, singleEvent.getEventId());
                // These setters run after fillEvent, so they decide the final values of any fields
                // both of them set.
                postEvent.setNo(eventRecord.getNo());
                postEvent.setEventId(singleEvent.getEventId());
                postEvent.setRid(eventRecord.getRid());
                postEvent.setDuration(singleEvent.getDuration());
                postEvent.setMs(eventRecord.getMs());
                postEvent.setType(PostDataHelper.getEventType(singleEvent.getEventId()));
                postEvent.setParams(ParamsUtil.formatParams(map));
                postEvent.setSct(com.vivo.vcodeimpl.config.EventConfig
                        .getSct(this.appId, singleEvent.getEventId()));
                postEvent.setSt(String.valueOf(singleEvent.getStartTime()));
                postEvent.setTo(String.valueOf(eventRecord.getEventTime()));
                postEventList.add(postEvent);
            }
        }
        postEventData.setEvents(postEventList);
        String json = JsonUtil.postEventDataDto2json(postEventData);

        // The full body is logged only in sensitive test mode, and in 3800-character chunks so
        // that each log line stays short.
        if (TestUtil.isLogSensitiveTestMode()) {
            EventUploadRequest.logLongString(json, 3800);
        }

        return json;
    }

    @Override
    @NonNull
    protected ResponseParser<JSONObject> createResponseParser() {
        return new request.JsonResponseParser();
    }

    @NonNull
    @Override
    protected RequestConfig createRequestConfig() {
        return new RequestConfig.Builder()
                .contentType("application/octet-stream")
                .url(this.url)
                .compress(compressed)
                .commonParams(true)
                .sign(true)
                .encrypt(encrypted)
                .build();
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected byte[] getBody() throws UnsupportedEncodingException {
        String postBody = buildRequestBody();
        // TextUtils.isEmpty also treats null as empty, so a missing or empty JSON body gives a
        // null byte array.
        if (!TextUtils.isEmpty(postBody)) {
            return postBody.getBytes("UTF-8");
        }
        return null;
    }
}
