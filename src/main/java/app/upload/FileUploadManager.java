/*
 * Sends a module's stored file events to the addresses they were saved with, then updates the
 * store to match the outcome. uploadFiles checks the network and moves the work onto
 * HttpThreadPool. upload reads the pending rows, groups them by address and starts one request per
 * group, each with its own Result listener. A Result holds exactly the rows of its group, so a
 * success or a failure only touches those rows in FileEventDao.
 */
package app.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import app.entity.FileDbEntity;
import app.file.db.FileEventDao;
import app.network.HttpThreadPool;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.JsonUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.db.interf.VersionInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads a module's pending file events on HttpThreadPool, one EventUploadRequest (compressed
 * and encrypted) per address the events were stored with. Sent events are marked uploaded; each
 * one of a failed request counts a retry. Without realtime an upload waits for Wi-Fi.
 */
public final class FileUploadManager {
    private static final String TAG = RuleUtil.genTag(FileUploadManager.class);
    /**
     * Created eagerly with the class, so getInstance needs no locking.
     */
    private static final FileUploadManager INSTANCE = new FileUploadManager();

    private FileUploadManager() {
    }

    public static FileUploadManager getInstance() {
        return INSTANCE;
    }

    public void uploadFiles(String moduleId, boolean realtime) {
        // A realtime upload goes out on any network; otherwise anything but Wi-Fi returns at once
        // and the rows stay pending for a later call.
        if (!realtime && !NetworkUtils.isWifi()) {
            return;
        }
        // upload reads the database and builds requests, so it runs on the pool rather than on the
        // calling thread.
        HttpThreadPool.execute(() -> upload(moduleId),
                () -> LogUtil.e(TAG, "upload of " + moduleId + " rejected"));
    }

    private void upload(String moduleId) {
        List<FileDbEntity> pending = FileEventDao.getInstance().query(moduleId);
        // A null query result means there is nothing to send; an empty list passes on and builds
        // no request.
        if (pending == null) {
            return;
        }
        // LinkedHashMap keeps the groups in the order in which each address first came back from
        // the query. Rows without a URL join no group, so they are neither sent nor given a retry
        // here.
        Map<String, List<FileDbEntity>> byUrl = new LinkedHashMap<>();
        for (FileDbEntity entity : pending) {
            if (!TextUtils.isEmpty(entity.getUrl())) {
                byUrl.computeIfAbsent(entity.getUrl(), url -> new ArrayList<>()).add(entity);
            }
        }
        for (Map.Entry<String, List<FileDbEntity>> group : byUrl.entrySet()) {
            List<event.EventRecord> records = new ArrayList<>();
            for (FileDbEntity entity : group.getValue()) {
                String json = JsonUtil.singleEvent2json(new SingleEvent(moduleId, entity.getEventId(),
                        entity.getEventTime(), 0, entity.getParams()));
                records.add(new event.EventRecord(entity.getId(), entity.getRid(), entity.getEventId(), json,
                        entity.getEventTime(), entity.getEventTime()));
            }
            // Each group gets its own request and listener: with rows for addresses A and B, two
            // requests go out, and a failure at B leaves A's rows untouched.
            new EventUploadRequest(moduleId, new Result(moduleId, group.getValue()), records, group.getKey(),
                    versionInfo(), true, true).execute();
        }
    }

    private static VersionInfo versionInfo() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new VersionInfo(info.getLongVersionCode(), info.versionName);
        } catch (Exception e) {
            // Any failure while reading the package info yields null version info rather than
            // stopping the upload.
            return null;
        }
    }

    private static final class Result implements request.ResponseListener<JSONObject> {
        private final String moduleId;
        private final List<FileDbEntity> sent;

        Result(String moduleId, List<FileDbEntity> sent) {
            this.moduleId = moduleId;
            this.sent = sent;
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Collects the ids of exactly the rows sent in this request and flags them in one
            // call.
            List<Integer> ids = new ArrayList<>();
            for (FileDbEntity entity : sent) {
                ids.add(entity.getId());
            }
            FileEventDao.getInstance().markDeleted(moduleId, ids);
        }

        @Override
        public void onError(int code, String message) {
            LogUtil.e(TAG, "upload of " + moduleId + " failed: " + code + " " + message);
            for (FileDbEntity entity : sent) {
                // The retry count rises by one for each failed request, e.g. 2 becomes 3, and each
                // row is written back on its own.
                entity.setFileRetry(entity.getFileRetry() + 1);
                FileEventDao.getInstance().update(moduleId, entity);
            }
        }
    }
}
