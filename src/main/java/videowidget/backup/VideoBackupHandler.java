/*
 * Connects the cloud backup SDK's handler callbacks to the shared VideoMixCloudBackupManager for
 * the single module id 121901. For backup, the config callback declares the module, the summary
 * callback makes the manager build its JSON, init wraps that JSON in a stream, and onBackup drains
 * it chunk by chunk. For restore, init opens an in-memory buffer, onRestore appends chunks to it,
 * and onDataWriteAfterRestore parses and applies the result. Most callbacks return early for any
 * other module id without calling their callback. The attachment callbacks do not check the id.
 */
package videowidget.backup;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bbk.cloud.backupsdk.commondatabean.config.SubModuleBackupConfig;
import com.bbk.cloud.backupsdk.commondatabean.config.SubModuleRestoreConfig;
import com.bbk.cloud.backupsdk.commondatabean.data.AttachmentInfo;
import com.bbk.cloud.backupsdk.commondatabean.data.DataSummaryInfo;
import com.bbk.cloud.backupsdk.open.BackupAttachmentInfoCallback;
import com.bbk.cloud.backupsdk.open.BackupConfigCallback;
import com.bbk.cloud.backupsdk.open.BackupDataSummaryCallback;
import com.bbk.cloud.backupsdk.open.IBackupRestoreHandler;
import com.bbk.cloud.backupsdk.open.RestoreAttachmentInfoCallback;
import com.bbk.cloud.backupsdk.open.RestoreConfigCallback;
import com.bbk.cloud.backupsdk.open.ResultCallBack;
import com.vivo.videowidgetmix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoBackupHandler implements IBackupRestoreHandler {
    private VideoMixCloudBackupManager videoMixCloudBackupManager;
    private final Context mContext;

    public VideoBackupHandler(Context context) {
        // Keeps the application context rather than the passed one, so this long-lived handler
        // does not hold a shorter-lived context.
        this.mContext = context.getApplicationContext();
        videoMixCloudBackupManager = VideoMixCloudBackupManager.getInstance();
    }

    @Override
    public int onBackup(int moduleId, byte[] buffer) throws IOException {
        // Other module ids read as 0 bytes and never touch the manager's stream.
        if (moduleId != 121901) {
            return 0;
        }
        // Returns the count of bytes copied into buffer, or -1 once the JSON is fully read. It
        // returns 0 if prepareBackup never created a stream.
        return videoMixCloudBackupManager.readBackupData(buffer);
    }

    @Override
    public void onDataWriteAfterRestore(int moduleId, @NonNull ResultCallBack resultCallback) {
        // Returns without calling resultCallback for a foreign module id.
        if (moduleId != 121901) {
            return;
        }
        videoMixCloudBackupManager.processRestoreData(resultCallback);
    }

    @Override
    public void onGetConfigForBackup(@NonNull BackupConfigCallback configCallback) {
        ArrayList<SubModuleBackupConfig> arrayList = new ArrayList<>();
        // Declares one sub-module. Its id must match the 121901 checks in every other callback, or
        // those callbacks ignore the module.
        arrayList.add(new SubModuleBackupConfig.Builder().setModuleId(121901).setBizTag("WP_VIDEOWDG").setModuleName(this.mContext.getString(R.string.back_up_video_widget)).setSupportCode(1).setPkgName(this.mContext.getPackageName()).build());
        configCallback.onConfigFinish(arrayList);
    }

    @Override
    public void onGetConfigForRestore(int moduleId, @NonNull DataSummaryInfo dataSummaryInfo, @NonNull RestoreConfigCallback configCallback) {
        if (moduleId != 121901) {
            return;
        }

        // Support code is 1 unless the backup requires a minimum resolve version above 1000, the
        // version fillDataSummary writes. For example, a minimum of 1000 gives 1 and a minimum of
        // 1001 gives -1008.
        configCallback.onConfigFinish(new SubModuleRestoreConfig.Builder().setModuleId(121901).setModuleName(this.mContext.getString(R.string.back_up_video_widget)).setSupportCode(1000 < dataSummaryInfo.getDataCompatInfo().getMinRsvVerWhenRestore() ? -1008 : 1).build());
    }

    @Override
    public void onGetDownloadAttachmentInRestore(int i, List<AttachmentInfo> list, @NonNull RestoreAttachmentInfoCallback restoreAttachmentInfoCallback) {
    }

    @Override
    public void onGetSummaryForBackup(int moduleId, @NonNull BackupDataSummaryCallback dataSummaryCallback) {
        if (moduleId != 121901) {
            return;
        }
        this.videoMixCloudBackupManager.fillDataSummary(dataSummaryCallback);
    }

    @Override
    public void onGetUploadAttachmentInBackup(int moduleId, @NonNull BackupAttachmentInfoCallback attachmentInfoCallback) {
        // Reports an empty attachment list for any module id, matching setHasAttachment(false) in
        // the data summary.
        attachmentInfoCallback.onAttachmentFinish(new ArrayList<>());
    }

    @Override
    public void onInitBackup(int moduleId, @NonNull ResultCallBack resultCallback) {
        if (moduleId != 121901) {
            return;
        }
        // prepareBackup reports success only if fillDataSummary has already built the JSON.
        this.videoMixCloudBackupManager.prepareBackup(resultCallback);
    }

    @Override
    public void onInitRestore(int moduleId, @NonNull ResultCallBack resultCallback) {
        if (moduleId != 121901) {
            return;
        }
        this.videoMixCloudBackupManager.prepareRestore(resultCallback);
    }

    @Override
    public void onRestore(int moduleId, byte[] buffer, int offt, int len) throws IOException {
        if (moduleId != 121901) {
            return;
        }
        // Appends the chunk to the in-memory buffer that prepareRestore created. The chunk is
        // dropped if restore was never initialised.
        this.videoMixCloudBackupManager.writeRestoreData(buffer, offt, len);
    }
}
