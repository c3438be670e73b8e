/*
 * Exports the per-app sort settings held behind a content provider as JSON, and imports such JSON
 * back, reporting progress through ProgressCallBack. Export reads every row, writes cp id and sort
 * pairs plus the permission flag, and keeps the result for getTransferJson. Import needs
 * setReceivedJson first. parseTransferData then chooses a path by transfer_version and may apply
 * the permission flag. After that, applySettingSort backs up the database file, writes one sort
 * per on-shelf app and restores the backup on the first failed write. The import path shares
 * cpIds, dataLoaded and the progress counters, and these are reset at the start of each import.
 */
package app.transfer;

import app.common.VideoWidgetLog;
import app.common.WidgetPrefs;
import app.common.WidgetUtil;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vivo.easytransfer.chunk.ProgressCallBack;
import com.vivo.unifyconfig.UnifyConfig;
import com.vivo.videowidgetmix.VideoMixApplication;
import com.vivo.videowidgetmix.data.AppBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import transfer.TransferBean;

import app.widget.VideoMixManager;

public class TransferManager {

    private Context context;
    private ContentResolver resolver;
    /**
     * Lazily created singleton; being volatile lets the double-checked lock in getInstance publish
     * a fully built instance.
     */
    private static volatile TransferManager instance;
    private static final Object instanceLock = new Object();

    /**
     * Guards loadCpIds so cpIds and progressMax are computed once per import; parseTransferData
     * clears it.
     */
    private boolean dataLoaded;
    /**
     * Cp ids of the apps currently on shelf; only these get a sort written on import.
     */
    private List<Integer> cpIds;

    /**
     * Import input set by setReceivedJson; parseTransferData fails when it is null or empty.
     */
    private String receivedJson;
    /**
     * Output of the last successful generateTransferData, read by getTransferJson and cleared by
     * clearTransferJson.
     */
    private String generatedJson;
    private final String videoDbPath;

    /**
     * Backup copy of the database file, taken before sorts are written and copied back to roll
     * them back.
     */
    private final String videoCopyDbPath;
    private static final Uri providerUri = Uri.parse("content://com.vivo.videowidgetmix.provider/ohter_app");
    private Handler handler;

    /**
     * Steps done and total steps for the current import; loadCpIds sets both.
     */
    private int progressCount;
    private int progressMax;
    /**
     * Fixed import steps counted before the per-app rows: 2 when the permission flag is applied, 1
     * when only the backup copy is.
     */
    private int baseProgress = 2;
    /**
     * Steps beyond the row count during export, covering the permission flag.
     */
    private int extraProgress = 1;

    private TransferManager() {
        cpIds = new ArrayList<>();
        // Taken from the application, so the singleton holds no shorter-lived context.
        context = VideoMixApplication.getInstance();
        resolver = context.getContentResolver();
        videoDbPath = context.getDatabasePath("encrypted_video.db").getAbsolutePath();
        videoCopyDbPath = context.getDir("copyVideo.db", Context.MODE_PRIVATE).getAbsolutePath();

        VideoWidgetLog.logDebug("VideoMixTransferManager", "VideoMixTransferManager: " +
                "mVideoDbPath = " + videoDbPath + " mVideoCopyDbPath = " + videoCopyDbPath);

        // Bound to the main looper, so the delayed syncSettings runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static TransferManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new TransferManager();
                }
            }
        }
        return instance;
    }

    private void syncSettings() {
        // Reloads the widget data so it reflects the sorts just written.
        VideoMixManager.getInstance(context).initData();
    }

    /**
     * Runs once per import because dataLoaded is reset only when an import starts, so the first
     * call fixes the cp list and progressMax. Example: 3 on-shelf apps with baseProgress 2 give progressMax 5
     * (permission, backup copy, three rows); with baseProgress 1 they give 4.
     */
    private void loadCpIds() {
        if (dataLoaded || cpIds == null) {
            return;
        }

        cpIds.clear();

        // When no on-shelf apps are known yet, the config is initialised once and then read again.
        ArrayList<AppBean> appBeans = UnifyConfig.getInstance(context).getOnShelfAppBeans();
        if (appBeans == null || appBeans.isEmpty()) {
            UnifyConfig.getInstance(context).initUnifyConfig();
            appBeans = UnifyConfig.getInstance(context).getOnShelfAppBeans();
        }

        for (int i = 0; i < appBeans.size(); i++) {
            if (appBeans.get(i) != null) {
                cpIds.add(appBeans.get(i).getCpId());
            }
        }

        progressMax = cpIds.size() + baseProgress;
        progressCount = 0;

        dataLoaded = true;
    }

    public void clearTransferJson() {
        generatedJson = null;
    }

    public void generateTransferData(ProgressCallBack progressCallBack) {
        // Without a resolver nothing can be read, so the callback gets -1 at once.
        if (resolver == null) {
            progressCallBack.onFinish(-1);
            return;
        }

        // rows plus one extra step for the permission flag
        int mDataMax = countSettingRows() + extraProgress;
        // countSettingRows returns -1 on a failed query, which makes this 0 and ends with -1.
        // Example: 4 rows give mDataMax 5; the rows report 1 to 4 and the permission step reports
        // 5.
        if (mDataMax < extraProgress) {
            progressCallBack.onFinish(-1);
            return;
        }
        JSONObject rootObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        Cursor cursor = null;

        int dataCount = 0;

        try {
            cursor = resolver.query(providerUri, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    JSONObject jsonObject = new JSONObject();
                    int cpId = cursor.getInt(cursor.getColumnIndex("cp_id"));
                    int cpOrder = cursor.getInt(cursor.getColumnIndex("sort"));
                    jsonObject.put("setting_cp_id", cpId);
                    jsonObject.put("setting_cp_sort", cpOrder);

                    jsonArray.put(jsonObject);

                    dataCount++;
                    progressCallBack.onProgressCount(mDataMax, dataCount);
                } while (cursor.moveToNext());
            }

            // Version 2 marks that permission_agreed is present; the importer treats any version
            // of 2 or more as carrying it.
            rootObject.put("transfer_version", 2);

            rootObject.put("setting_cp_array", jsonArray);

            boolean isAgreePermission = WidgetPrefs.isPermissionStatementAgreed(context);
            dataCount++;
            progressCallBack.onProgressCount(mDataMax, dataCount);

            rootObject.put("permission_agreed", isAgreePermission);
            // Stored only after every field is written, so a thrown exception leaves the previous
            // value in place.
            generatedJson = rootObject.toString();
            progressCallBack.onFinish(0);
        } catch (Exception e) {
            VideoWidgetLog.logError("VideoMixTransferManager",
                    "generateTransferData Exception: e = " + e.getMessage());
            progressCallBack.onFinish(-1);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        VideoWidgetLog.logDebug("VideoMixTransferManager",
                "generateTransferData: transferJson = " + generatedJson);
    }

    public String getTransferJson() {
        return generatedJson;
    }

    /**
     * Counts provider rows by walking a cursor. Returns 0 when the query yields no cursor or no
     * rows, and -1 when there is no resolver or the query throws.
     */
    public int countSettingRows() {
        if (resolver == null) {
            return -1;
        }

        int count = 0;
        Cursor cursor = null;
        try {
            cursor = resolver.query(providerUri, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    count++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            count = -1;
            VideoWidgetLog.logError("VideoMixTransferManager",
                    "generateDataLength Exception: e = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public void parseTransferData(ProgressCallBack progressCallBack) {
        VideoWidgetLog.logDebug("VideoMixTransferManager",
                "parseSettingData: mReceivedJson = " + receivedJson);

        // Without input the import fails before any shared state is touched.
        if (receivedJson == null || receivedJson.length() == 0) {
            progressCallBack.onFinish(-1);
            return;
        }

        // Makes loadCpIds read the on-shelf apps again and reset progress for this import.
        dataLoaded = false;
        try {
            JSONObject rootObject = new JSONObject(receivedJson);
            int version = -1;
            if (rootObject.has("transfer_version")) {
                // The cast throws on a non-integer value, and the catch reports that as -1.
                version = (int) rootObject.get("transfer_version");
                VideoWidgetLog.logDebug("VideoMixTransferManager",
                        "parseTransferData: version = " + version);
            }

            // A missing version stays -1 and fails. Version 2 or above takes the permission step
            // and then the V1 path; version 1 takes only the V1 path.
            if (version >= 2) {
                parseTransferDataV2(progressCallBack, rootObject);
            } else if (version >= 1) {
                parseTransferDataV1(progressCallBack, rootObject);
            } else {
                progressCallBack.onFinish(-1);
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("VideoMixTransferManager",
                    "parseTransferData: Exception e = " + e.getMessage());
            progressCallBack.onFinish(-1);
        }
    }

    /**
     * Applies the permission flag only when the sender had agreed and this device has not, which
     * adds one progress step, then continues with the V1 array. Errors here are logged and do not
     * stop the sort import.
     */
    private void parseTransferDataV2(ProgressCallBack progressCallBack, JSONObject rootObject) {
        if (rootObject == null) {
            progressCallBack.onFinish(-1);
            return;
        }

        if (rootObject.has("permission_agreed")) {
            try {
                boolean isAgreePermission = rootObject.getBoolean("permission_agreed");
                boolean isAgreed = WidgetPrefs.isPermissionStatementAgreed(context);
                VideoWidgetLog.logDebug("VideoMixTransferManager",
                        "parseTransferDataWithV2：transferAgreePermission = " + isAgreePermission +
                                " isAgreePermission = " + isAgreed);
                if (isAgreePermission && !isAgreed) {
                    // Set before loadCpIds so progressMax includes this step. The later setting of
                    // 1 in applySettingSort has no effect, because the list is already loaded.
                    baseProgress = 2;
                    loadCpIds();
                    WidgetPrefs.setPermissionStatementAgreed(context);

                    progressCallBack.onProgressCount(progressMax, ++progressCount);
                    progressCallBack.onProgressSize(progressMax, progressCount);
                }
            } catch (Exception e) {
                VideoWidgetLog.logError("VideoMixTransferManager",
                        "parseTransferDataWithV2：Exception e = " + e.getMessage());
            }
        }

        parseTransferDataV1(progressCallBack, rootObject);
    }

    /**
     * Builds one TransferBean per array entry and hands the list to applySettingSort. Any entry
     * missing a field aborts the whole import with -1 before anything is written.
     */
    private void parseTransferDataV1(ProgressCallBack progressCallBack, JSONObject rootObject) {
        if (rootObject == null) {
            progressCallBack.onFinish(-1);
            return;
        }

        if (rootObject.has("setting_cp_array")) {
            try {
                JSONArray jsonArray = (JSONArray) rootObject.get("setting_cp_array");

                VideoWidgetLog.logDebug("VideoMixTransferManager",
                        "parseTransferDataWithV1: jsonArray = " +
                                (jsonArray == null ? null : jsonArray.toString()));
                if (jsonArray != null) {
                    List<TransferBean> transferBeans = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        int cpId = -1;
                        // -1 and -200 mark a missing field, so an entry whose real id is -1 or
                        // whose real sort is -200 is also rejected.
                        int cpSort = -200;
                        if (jsonObject.has("setting_cp_id")) {
                            cpId = (int) jsonObject.get("setting_cp_id");
                        }
                        if (jsonObject.has("setting_cp_sort")) {
                            cpSort = (int) jsonObject.get("setting_cp_sort");
                        }

                        if (cpId == -1 || cpSort == -200) {
                            VideoWidgetLog.logError("VideoMixTransferManager",
                                    "parseSettingData invalid: cpId = " + cpId +
                                            " cpSort = " + cpSort);
                            progressCallBack.onFinish(-1);
                            return;
                        }

                        TransferBean transferBean = new TransferBean(cpId, cpSort);
                        transferBeans.add(transferBean);
                    }

                    applySettingSort(progressCallBack, transferBeans);
                }
            } catch (Exception e) {
                VideoWidgetLog.logError("VideoMixTransferManager",
                        "parseTransferDataWithV1：Exception e = " +
                                e.getMessage());
                progressCallBack.onFinish(-1);
            }
        } else {
            progressCallBack.onFinish(-1);
        }
    }

    public void setReceivedJson(String json) {
        receivedJson = json;
    }

    /**
     * Writes one sort per on-shelf app, taken from the matching transferred entry or -1 when the
     * sender had none. Entries for apps not on shelf are not written.
     */
    private void applySettingSort(ProgressCallBack progressCallBack, List<TransferBean> transferBeans) {
        if (transferBeans == null || cpIds == null) {
            progressCallBack.onFinish(-1);
            return;
        }

        // Counts only when loadCpIds has not run yet in this import. Example: 3 apps without the
        // permission step give progressMax 4; the backup reports 1 and the rows report 2 to 4.
        baseProgress = 1;
        loadCpIds();

        // Backs up the database file before any write; if that copy fails nothing is changed and
        // the import ends with -1.
        boolean result = copyDatabase(videoDbPath, videoCopyDbPath);
        if (result) {
            progressCallBack.onProgressCount(progressMax, ++progressCount);
            progressCallBack.onProgressSize(progressMax, progressCount);
            for (int i = 0; i < cpIds.size(); i++) {
                int cpId = cpIds.get(i);

                boolean updateResult;
                int index = indexOfCp(transferBeans, cpId);
                if (index != -1) {
                    TransferBean transferBean = transferBeans.get(index);
                    updateResult = updateSortInDb(cpId, transferBean.getCpSort());
                } else {
                    updateResult = updateSortInDb(cpId, -1);
                }

                // Rows written earlier in this loop are undone only by copying the whole file
                // back, not one at a time through the provider.
                if (!updateResult) {
                    // restore the backup and give up
                    copyDatabase(videoCopyDbPath, videoDbPath);
                    deleteFile(videoCopyDbPath);
                    progressCallBack.onFinish(-1);
                    return;
                }

                progressCallBack.onProgressCount(progressMax, ++progressCount);
                progressCallBack.onProgressSize(progressMax, progressCount);
            }

            // The backup is removed only after every row has succeeded.
            deleteFile(videoCopyDbPath);
            progressCallBack.onFinish(0);

            if (handler != null) {
                // The reload comes 5000 ms later, after the callback has already reported success.
                handler.postDelayed(this::syncSettings, 5000L);
            }
        } else {
            progressCallBack.onFinish(-1);
        }
    }

    /**
     * Linear search that returns the first entry with this cp id, so the first of any duplicates
     * wins; returns -1 when none match.
     */
    private int indexOfCp(List<TransferBean> transferBeans, int cpId) {
        if (transferBeans == null) {
            return -1;
        }
        for (int i = 0; i < transferBeans.size(); i++) {
            if (transferBeans.get(i).getCpId() == cpId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Updates the sort when a row for the cp exists, and otherwise inserts one with both columns.
     * Returns false only when there is no resolver or a call throws.
     */
    private boolean updateSortInDb(int cpId, int cpSort) {
        if (resolver == null) {
            return false;
        }
        VideoWidgetLog.logDebug("VideoMixTransferManager",
                "updateSettingSortDb: cpId = " + cpId + " sort = " + cpSort);
        Cursor cursor = null;
        ContentValues values = new ContentValues();
        values.put("sort", cpSort);

        try {
            cursor = resolver.query(providerUri,
                    new String[]{"cp_id"},
                    "cp_id = ?",
                    new String[]{String.valueOf(cpId)},
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                resolver.update(providerUri, values, "cp_id = ?", new String[]{String.valueOf(cpId)});
            } else {
                values.put("cp_id", cpId);
                resolver.insert(providerUri, values);
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("VideoMixTransferManager",
                    "updateSettingSortDb Exception: e = " + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Deletes the target first, so no old bytes remain past the new end, then copies in 1024-byte
     * chunks. Returns true only when the whole copy finishes without an exception; both streams
     * are closed either way.
     */
    private boolean copyDatabase(String oldDbPath, String newDbPath) {
        boolean result = false;
        deleteFile(newDbPath);

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(oldDbPath);
            fos = new FileOutputStream(newDbPath);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            result = true;
        } catch (Exception e) {
            VideoWidgetLog.logError("VideoMixTransferManager",
                    "copyDataBase Exception: e = " + e.getMessage());
        } finally {
            if (fis != null) {
                WidgetUtil.closeQuietly(fis);
            }
            if (fos != null) {
                WidgetUtil.closeQuietly(fos);
            }
        }

        return result;
    }

    /**
     * Does nothing when the path does not exist.
     */
    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
