/*
 * Backs up and restores the widget's per-provider ordering, stored as cp_id and sort rows in a
 * content-provider table, plus the permission-statement flag, as one small JSON document. On
 * backup, fillDataSummary queries the table into JSON, prepareBackup wraps those bytes in a
 * stream, and readBackupData drains it. On restore, prepareRestore opens a byte buffer,
 * writeRestoreData fills it, and processRestoreData checks the version, applies the permission
 * flag and rewrites the sort of every on-shelf app. A file copy of the database allows rollback
 * when an update fails. The singleton's fields backupJson, backupInput and restoreOutput carry
 * state between these calls, so each phase depends on the one before it.
 */
package videowidget.backup;

import app.common.WidgetPrefs;
import app.common.VideoWidgetLog;
import app.common.WidgetUtil;
import app.widget.VideoMixManager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bbk.cloud.backupsdk.commondatabean.data.DataCompatInfo;
import com.bbk.cloud.backupsdk.commondatabean.data.DataSummaryInfo;
import com.bbk.cloud.backupsdk.open.BackupDataSummaryCallback;
import com.bbk.cloud.backupsdk.open.ResultCallBack;
import com.vivo.unifyconfig.UnifyConfig;
import com.vivo.videowidgetmix.VideoMixApplication;
import com.vivo.videowidgetmix.data.AppBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import transfer.TransferBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoMixCloudBackupManager {
    /**
     * Table with one row per cp_id and its sort value. Every query, update and insert here goes
     * through this URI.
     */
    private static final Uri cpUri = Uri.parse("content://com.vivo.videowidgetmix.provider/ohter_app");
    private static final Object sLock = new Object();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile VideoMixCloudBackupManager sInstance;
    private final Context context = VideoMixApplication.getInstance();
    private final String copyDbPath;
    /**
     * JSON from the last buildBackupJson run, or null if that run failed before finishing.
     */
    private String backupJson;
    private InputStream backupInput;
    private OutputStream restoreOutput;
    private final Handler handler;
    private final String dbPath;
    private final ContentResolver resolver;

    private VideoMixCloudBackupManager() {
        resolver = context.getContentResolver();
        dbPath = context.getDatabasePath("encrypted_video.db").getAbsolutePath();
        // Path where restoreCpSettings keeps the rollback copy of the database file.
        copyDbPath = context.getDir("copyVideo.db", 0).getAbsolutePath();
        VideoWidgetLog.logDebug("VideoMixCloudBackupManager", "VideoMixCloudBackupManager: mVideoDbPath = " + dbPath + " mVideoCopyDbPath = " + copyDbPath);
        // Main-looper handler used only for the delayed widget refresh after a successful restore.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Encodes with the platform default charset, the same as prepareBackup, so the reported size
     * equals the number of bytes later streamed.
     */
    private int getCpSizeByJson() {
        if (TextUtils.isEmpty(backupJson)) {
            return 0;
        }
        return backupJson.getBytes().length;
    }

    /**
     * Deletes the destination first, then copies in 1 KB chunks until read returns 0 or less. It
     * returns true only if the whole copy finished without an exception, and it closes both
     * streams either way.
     */
    private boolean copyFile(String srcPath, String destPath) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        boolean copied = false;
        deleteFile(destPath);
        try {
            fileInputStream = new FileInputStream(srcPath);
            fileOutputStream = new FileOutputStream(destPath);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            copied = true;
        } catch (Exception e) {
            VideoWidgetLog.logError("VideoMixCloudBackupManager","copyDataBase Exception: e = " + e.getMessage());
        } finally {
            if (fileInputStream != null) {
                WidgetUtil.closeQuietly(fileInputStream);
            }
            if (fileOutputStream != null) {
                WidgetUtil.closeQuietly(fileOutputStream);
            }
        }
        return copied;
    }

    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The returned data count shows how far building got: 0 for a null resolver or an exception
     * before the array is stored, 1 if it fails while reading the permission flag, and 2 on
     * success. An empty table still gives an empty array and a count of 2. A result looks like
     * {"cloud_backup_version":1,"setting_cp_array":[{"setting_cp_id":3,"setting_cp_sort":0}],"permission_agreed":true}.
     */
    private int buildBackupJson() {
        if (resolver == null) {
            return 0;
        }
        int dataCount = 0;
        JSONObject json = new JSONObject();
        JSONArray cpArray = new JSONArray();
        Cursor query = null;
        try {
            // Cleared first so a failed build leaves no stale JSON for prepareBackup to send.
            backupJson = null;
            query = resolver.query(cpUri, null, null, null);
            if (query != null && query.moveToFirst()) {
                do {
                    JSONObject cpJson = new JSONObject();
                    int cpId = query.getInt(query.getColumnIndex("cp_id"));
                    int sort = query.getInt(query.getColumnIndex("sort"));
                    cpJson.put("setting_cp_id", cpId);
                    cpJson.put("setting_cp_sort", sort);
                    cpArray.put(cpJson);
                } while (query.moveToNext());
            }
            json.put("cloud_backup_version", 1);
            json.put("setting_cp_array", cpArray);
            dataCount = 1;
            json.put("permission_agreed", WidgetPrefs.isPermissionStatementAgreed(context));
            dataCount = 2;
            backupJson = json.toString();
        } catch (Exception e) {
            VideoWidgetLog.logError("VideoMixCloudBackupManager", "generateJsonData Exception: e = " + e.getMessage());
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return dataCount;
    }

    /**
     * Linear search for the first entry with this cp_id. It returns -1 for a null list or no
     * match.
     */
    private int indexOfCpId(List<TransferBean> list, int cpId) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCpId() == cpId) {
                return i;
            }
        }
        return -1;
    }

    public static VideoMixCloudBackupManager getInstance() {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new VideoMixCloudBackupManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Reloads the widget's data so it picks up the restored sort values.
     */
    private void refreshWidgetData() {
        VideoMixManager videoMixManager = VideoMixManager.getInstance(context);
        videoMixManager.initData();
    }

    /**
     * Collects the cp ids of on-shelf apps and skips null beans. If the config has none yet, it is
     * initialised once and read again.
     */
    private List<Integer> getVideoAppIds() {
        List<Integer> list = new ArrayList<>();
        List<AppBean> onShelfAppBeans = UnifyConfig.getInstance(context).getOnShelfAppBeans();
        if (onShelfAppBeans == null || onShelfAppBeans.isEmpty()) {
            UnifyConfig.getInstance(context).initUnifyConfig();
            onShelfAppBeans = UnifyConfig.getInstance(context).getOnShelfAppBeans();
        }
        for (int i = 0; i < onShelfAppBeans.size(); i++) {
            AppBean appBean = onShelfAppBeans.get(i);
            if (appBean != null) {
                list.add(appBean.getCpId());
            }
        }
        return list;
    }

    /**
     * The permission flag is only ever switched on, never off, whatever the backup holds. Cp
     * entries are all checked before any database write. An entry missing either key keeps the
     * sentinel -1 or -200 and aborts the whole restore with 0. A non-integer value throws
     * ClassCastException, which this method does not catch, and processRestoreData reports 0. A
     * document without setting_cp_array reports 0 even if the permission flag was applied.
     */
    private void parseRestoreData(ResultCallBack resultCallback, JSONObject json) {
        if (json.has("permission_agreed")) {
            try {
                boolean transferAgreePermission = json.getBoolean("permission_agreed");
                boolean isAgreePermission = WidgetPrefs.isPermissionStatementAgreed(context);
                VideoWidgetLog.logDebug("VideoMixCloudBackupManager", "parseRestoreData：transferAgreePermission = " + transferAgreePermission + " isAgreePermission = " + isAgreePermission);
                if (transferAgreePermission && !isAgreePermission) {
                    WidgetPrefs.setPermissionStatementAgreed(context);
                }
            } catch (JSONException e) {
                VideoWidgetLog.logError("VideoMixCloudBackupManager","parsePermission: Exception e = " + e.getMessage());
            }
        }
        if (json.has("setting_cp_array")) {
            try {
                JSONArray cpArray = (JSONArray) json.get("setting_cp_array");
                VideoWidgetLog.logDebug("VideoMixCloudBackupManager","parseRestoreData: jsonArray = " + (cpArray == null ? null : cpArray.toString()));
                if (cpArray != null) {
                    List<TransferBean> entries = new ArrayList<>();
                    for (int i = 0; i < cpArray.length(); i++) {
                        JSONObject cpJson = (JSONObject) cpArray.get(i);
                        int cpId = -1;
                        int cpSort = -200;
                        if (cpJson.has("setting_cp_id")) {
                            cpId = (Integer) cpJson.get("setting_cp_id");
                        }
                        if (cpJson.has("setting_cp_sort")) {
                            cpSort = (Integer) cpJson.get("setting_cp_sort");
                        }
                        if (cpId == -1 || cpSort == -200) {
                            VideoWidgetLog.logError("VideoMixCloudBackupManager","parseRestoreData invalid: cpId = " + cpId + " cpSort = " + cpSort);
                            resultCallback.onFinish(0);
                            return;
                        } else {
                            TransferBean settingEntry = new TransferBean(cpId, cpSort);
                            entries.add(settingEntry);
                        }
                    }
                    restoreCpSettings(resultCallback, entries);
                }
            } catch (JSONException e) {
                VideoWidgetLog.logError("VideoMixCloudBackupManager","parseCpList: Exception e = " + e.getMessage());
                resultCallback.onFinish(0);
            }
        } else {
            resultCallback.onFinish(0);
        }
    }

    /**
     * Walks the on-shelf app ids, not the backup list. An id found in the backup gets its
     * backed-up sort, an id not found gets -1, and backup ids that are not on shelf are ignored.
     * For example, on-shelf [3,5] with backup [{3,2},{7,0}] sets 3 to 2 and 5 to -1. Any failed
     * update copies the saved database back, deletes the copy and reports 0.
     */
    private void restoreCpSettings(ResultCallBack resultCallback, List<TransferBean> list) {
        if (list == null) {
            resultCallback.onFinish(0);
            return;
        }
        List<Integer> videoAppIds = getVideoAppIds();
        // Keep a copy of the database so it can be put back if an update fails
        if (!copyFile(dbPath, copyDbPath)) {
            resultCallback.onFinish(0);
            return;
        }
        for (int i = 0; i < videoAppIds.size(); i++) {
            int intValue = videoAppIds.get(i).intValue();

            if (indexOfCpId(list,intValue) != -1) {
                if (!updateSettingSort(intValue,list.get(indexOfCpId(list,intValue)).getCpSort())) {
                    copyFile(copyDbPath, dbPath);
                    deleteFile(copyDbPath);
                    resultCallback.onFinish(0);
                    return;
                }
            } else {
                if (!updateSettingSort(intValue, -1)){
                    copyFile(copyDbPath, dbPath);
                    deleteFile(copyDbPath);
                    resultCallback.onFinish(0);
                    return;
                }
            }
        }
        // On success the copy is discarded, 1 is reported, and the widget reloads on the main
        // thread 5 seconds later.
        deleteFile(copyDbPath);
        resultCallback.onFinish(1);
        if (handler != null) {
            handler.postDelayed(() ->  refreshWidgetData(), 5000);
        }
    }

    /**
     * Upserts one row. If a row with this cp_id exists its sort is updated, otherwise a new row
     * with cp_id and sort is inserted. It returns false for a null resolver or any exception and
     * true otherwise.
     */
    private boolean updateSettingSort(int cpId, int sort) {
        if (resolver == null) {
            return false;
        }
        VideoWidgetLog.logDebug("VideoMixCloudBackupManager","updateSettingSortDb: cpId = " + cpId + " sort = " + sort);
        ContentValues contentValues = new ContentValues();
        contentValues.put("sort", sort);
        Cursor query = null;
        try {
            query = resolver.query(cpUri, new String[]{"cp_id"}, "cp_id = ?", new String[]{String.valueOf(cpId)}, null);
            if (query != null && query.getCount() > 0) {
                resolver.update(cpUri, contentValues, "cp_id = ?", new String[]{String.valueOf(cpId)});
            } else {
                contentValues.put("cp_id", cpId);
                resolver.insert(cpUri, contentValues);
            }
            return true;
        } catch (Exception e) {
            VideoWidgetLog.logError("VideoMixCloudBackupManager","updateSettingSortDb Exception: e = " + e.getMessage());
            return false;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Java evaluates the builder arguments left to right, so buildBackupJson runs before
     * getCpSizeByJson reads its output. The resolve version 1000 is what onGetConfigForRestore
     * compares against.
     */
    public void fillDataSummary(BackupDataSummaryCallback backupDataSummaryCallback) {
        DataCompatInfo dataCompatInfo = new DataCompatInfo.Builder().setResolveVersion(1000).build();
        backupDataSummaryCallback.onDataSummaryFinish(new DataSummaryInfo.Builder().setModuleId(121901).setHasAttachment(false).setDataCount(buildBackupJson())
                .setDataSize(getCpSizeByJson()).setDataCompatInfo(dataCompatInfo).build());
    }

    /**
     * Returns the bytes read from the prepared stream. At end of stream (-1) it closes the stream
     * and clears it, so later calls return 0 until prepareBackup runs again. Read and close
     * failures are logged and rethrown as IOException.
     */
    public int readBackupData(byte[] buffer) throws IOException {
        int read;
        InputStream inputStream = backupInput;
        if (inputStream == null) {
            return 0;
        }
        try {
            read = inputStream.read(buffer);
        } catch (IOException e) {
            VideoWidgetLog.logError("VideoMixCloudBackupManager","onBackup Exception: e = " + e.getMessage());
            throw new IOException("VideoMixCloudBackupManager onBackup read exception");
        }
        if (read == -1) {
            try {
                backupInput.close();
                backupInput = null;
            } catch (IOException e) {
                throw new IOException("VideoMixCloudBackupManager onBackup close exception");
            }
        }
        VideoWidgetLog.logDebug("VideoMixCloudBackupManager","onBackup: readLength = " + read);
        return read;
    }

    /**
     * Fails with 0 when no JSON was built. Otherwise it starts a fresh stream over the whole JSON,
     * so a repeated backup reads from the start.
     */
    public void prepareBackup(ResultCallBack resultCallback) {
        if (TextUtils.isEmpty(backupJson)) {
            resultCallback.onFinish(0);
            return;
        }
        backupInput = new ByteArrayInputStream(backupJson.getBytes());
        resultCallback.onFinish(1);
    }

    /**
     * Replaces any earlier buffer, discarding bytes from an unfinished restore.
     */
    public void prepareRestore(ResultCallBack resultCallback) {
        restoreOutput = new ByteArrayOutputStream();
        resultCallback.onFinish(1);
    }

    /**
     * A len of -1 skips the write. Writes that arrive before prepareRestore are dropped. A failed
     * write is rethrown as IOException.
     */
    public void writeRestoreData(byte[] buffer, int off, int len) throws IOException {
        VideoWidgetLog.logDebug("VideoMixCloudBackupManager", "onRestore() called with: bytes = [" + buffer + "], off = [" + off + "], len = [" + len + "]");
        if (restoreOutput == null) {
            return;
        }
        try {
            if (len != -1) {
                try {
                    restoreOutput.write(buffer, off, len);
                } catch (IOException e) {
                    VideoWidgetLog.logError("VideoMixCloudBackupManager","Write Exception: e = " + e.getMessage());
                    throw new IOException("VideoMixCloudBackupManager onRestore write exception");
                }
            }
        } finally {
            try {
                restoreOutput.flush();
            } catch (IOException e) {
                VideoWidgetLog.logError("VideoMixCloudBackupManager","Flush Exception: e = " + e.getMessage());
            }
        }
    }

    /**
     * Decodes the buffered bytes with the default charset and releases the buffer, so a second
     * call without new data reports 0.
     */
    public void processRestoreData(ResultCallBack resultCallback) {
        String restoreData = null;
        if (restoreOutput != null) {
            restoreData = restoreOutput.toString();
            try {
                restoreOutput.close();
                restoreOutput = null;
            } catch (IOException e) {
                VideoWidgetLog.logError("VideoMixCloudBackupManager","parseRestoreData Exception: e = " + e.getMessage());
            }
        }
        if (TextUtils.isEmpty(restoreData)) {
            resultCallback.onFinish(0);
            return;
        }
        try {
            JSONObject json = new JSONObject(restoreData);
            int version = -1;
            // A missing version stays -1 and is rejected. Only version 1 or later is parsed.
            if (json.has("cloud_backup_version")) {
                version = (Integer) json.get("cloud_backup_version");
                VideoWidgetLog.logDebug("VideoMixCloudBackupManager","parseRestoreData: version = " + version);
            }
            if (version >= 1) {
                parseRestoreData(resultCallback, json);
            } else {
                resultCallback.onFinish(0);
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("VideoMixCloudBackupManager","parseRestoreData: Exception e = " + e.getMessage());
            resultCallback.onFinish(0);
        }
    }
}
