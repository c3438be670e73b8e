/*
 * Serves one data-transfer session for the DataBackupRestore framework. onInit records the mode
 * and prepares either an input stream over the stored transfer JSON (mode 4) or an in-memory
 * output buffer (mode 5). The framework then pulls bytes with onRead or pushes them with onWrite,
 * and onWriteFinish hands the collected text to TransferManager before onClose drops the stream.
 * onBackup and onRestore pass generating and parsing of the data to the same TransferManager
 * singleton. setInfo and getInfo exchange device details through a private preferences file, where
 * a stored peer device type is compared once with this device's type and the stored value is then
 * cleared.
 */
package com.vivo.videowidgetmix.easytransfer;

import app.common.VideoWidgetLog;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.vivo.easytransfer.chunk.DataBackupRestore;
import com.vivo.easytransfer.chunk.ProgressCallBack;
import com.vivo.videowidgetmix.easytransfer.entity.CompatResult;

import app.transfer.TransferManager;

import device.info.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoMixBackUpRestore extends DataBackupRestore {
    private static final String TAG = "VideoMixBackUpRestore";
    /**
     * Name of the private SharedPreferences file that holds the peer device info written by
     * setInfo and read by getInfo.
     */
    private static final String DP_FLOD_NAME = "VideoMixBackUpRestore";
    /**
     * Preference key filled by setInfo with key 4096; getInfo reads and then blanks it when bit
     * 0x2000 is set.
     */
    private static final String DP_KEY_OLD_TYPE_CODE = "oldDeviceInfo";
    /**
     * Preference key filled by setInfo with key 8192; getInfo reads and then blanks it when bit
     * 0x1000 is set.
     */
    private static final String DP_KEY_NEW_TYPE_CODE = "newDeviceInfo";
    /**
     * Shared TransferManager singleton; it stays null until onInit runs, and in that case onBackup
     * and onRestore do nothing but still return true.
     */
    private TransferManager backupHelper;
    private Context context;
    private int mode;// 备份or恢复
    /**
     * Created only in mode 4 and only when stored transfer JSON exists; in every other case onRead
     * reports -1 at once.
     */
    private InputStream inputStream;
    /**
     * Created only in mode 5; it collects every onWrite chunk until onWriteFinish turns it into a
     * string.
     */
    private OutputStream outputStream;

    /**
     * Stores context and mode and fetches the TransferManager; modes 0 to 5 are accepted and any
     * other value returns false. Mode 2 clears the stored transfer JSON, mode 4 wraps it as the
     * read source, and mode 5 opens the write buffer.
     */
    @Override
    public boolean onInit(Context context, int mode) {
        VideoWidgetLog.Logd(TAG, "onInit() called with: mode = [" + mode + "]");
        this.mode = mode;
        this.context = context;
        backupHelper = TransferManager.getInstance();
        switch (mode) {
            case 0:
            case 1:
                break;
            case 2:
                backupHelper.clearTransferJson();
            case 3:
                break;
            case 4:
                String transferJson = backupHelper.getTransferJson();
                if (transferJson != null) {
                    // Encodes with the platform default charset; onWriteFinish decodes received
                    // bytes with the same default.
                    inputStream = new ByteArrayInputStream(transferJson.getBytes());
                }
                break;
            case 5:
                outputStream = new ByteArrayOutputStream();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Fills buffer from the stored JSON and returns the count read, or -1 when there is no stream,
     * the stream is used up, or reading throws; the exception is only logged.
     */
    @Override
    @WorkerThread
    public int onRead(byte[] buffer) {
        if (inputStream == null) {
            return -1;
        }
        int readLength = -1;
        try {
             readLength = inputStream.read(buffer);
        } catch (Exception e) {
            VideoWidgetLog.Loge(TAG, "onRead Exception: e = " + e.getMessage());
        }
        VideoWidgetLog.Logd(TAG, "onRead: readLength = " + readLength);
        return readLength;
    }

    /**
     * Appends len bytes starting at off to the buffer; outside mode 5 the data is dropped without
     * notice, and write errors are only logged.
     */
    @Override
    @WorkerThread
    public void onWrite(byte[] bytes, int off, int len) {
        VideoWidgetLog.Logd(TAG, "onWrite() called with: bytes = [" + bytes + "], off = [" + off + "], len = [" + len + "]");
        if(outputStream != null) {
            try {
                outputStream.write(bytes,off,len);
                outputStream.flush();
            } catch (Exception e) {
                VideoWidgetLog.Loge(TAG, "onWrite Exception: e = " + e.getMessage());
            }
        }
    }

    /**
     * Closes only the stream that belongs to the current mode and nulls it, so later reads return
     * -1 and later writes are dropped. In mode 5 this must come after onWriteFinish, because with
     * a null buffer nothing is handed to TransferManager.
     */
    @Override
    public void onClose() {
        try {
            if (mode == 4) {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } else if (mode == 5) {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            }

        } catch (Exception e) {
            VideoWidgetLog.Loge(TAG, "onClose Exception: e = " + e.getMessage() + " mode = " + mode);
        }
    }

    /**
     * Reports a start of 0 and lets TransferManager generate the data and drive the callback;
     * progressCallBack must not be null, since onStart is called before any check.
     */
    @Override
    public boolean onBackup(ProgressCallBack progressCallBack) {
        VideoWidgetLog.Logd(TAG, "onBackup() called with: progressCallBack = [" + progressCallBack + "]");
        progressCallBack.onStart(0);
        if (backupHelper != null) {
            backupHelper.generateTransferData(progressCallBack);
        }
        return true;
    }

    /**
     * Counterpart of onBackup: reports a start of 0, then TransferManager.parseTransferData runs
     * with the callback, and the result is true even without a TransferManager.
     */
    @Override
    public boolean onRestore(ProgressCallBack progressCallBack) {
        VideoWidgetLog.Logd(TAG, "onRestore() called. ");
        progressCallBack.onStart(0);
        if (backupHelper != null) {
            backupHelper.parseTransferData(progressCallBack);
        }
        return true;
    }

    @Override
    public void onReadFinish(int readCode) {
        VideoWidgetLog.Logd(TAG, "onReadFinish() called with: code = [" + readCode + "]");

    }

    /**
     * Decodes every byte written so far into one string and gives it to
     * TransferManager.setReceivedJson; nothing happens outside mode 5 or after onClose.
     */
    @Override
    public void onWriteFinish(int writeCode) {
        VideoWidgetLog.Logd(TAG, "onWriteFinish() called with: code = [" + writeCode + "]");
        if(outputStream != null && backupHelper != null) {
            String jsonString = outputStream.toString();
            backupHelper.setReceivedJson(jsonString);
        }
    }

    /**
     * Saves peer device info: key 4096 goes under the old key and 8192 under the new key, each
     * written with asynchronous apply; any other key returns false. onInit must run first, because
     * context is used here.
     */
    @Override
    public boolean setInfo(int key, String info) {
        if (key == 4096) {
            context.getSharedPreferences(DP_FLOD_NAME,Context.MODE_PRIVATE).edit().putString(DP_KEY_OLD_TYPE_CODE, info).apply();
            return true;
        } else if (key == 8192) {
            context.getSharedPreferences(DP_FLOD_NAME,Context.MODE_PRIVATE).edit().putString(DP_KEY_NEW_TYPE_CODE, info).apply();
            return true;
        }
        return false;
    }

    /**
     * Exact keys are checked before bit tests, so 4096 and 8192 return this device's DeviceInfo
     * JSON and do not enter the comparison branches. Key 16384 answers with support 1 and code and
     * data left at 0. Keys with bit 0x8000 compare stored peer info with this device. Every other
     * key goes to the superclass, and so does a key with 0x8000 but neither 0x1000 nor 0x2000.
     */
    @Override
    public String getInfo(int key) {
        VideoWidgetLog.Logd(TAG, "getInfo: type = " + key);
        if (key == 16384) {
            CompatResult compatResult = new CompatResult();
            compatResult.setSupport(1);
            return compatResult.toJsonString();
        } else if (key == 4096) {
            return new DeviceInfo().toJson();
        } else if (key == 8192) {
            return new DeviceInfo().toJson();
        }  else if ((key & 0x8000) == 0x8000) {
            //对比设备类型
            if ((key & 0x1000) == 0x1000) {
                // Uses the value saved by setInfo(8192); an empty string means nothing was saved
                // or it was already used.
                String newJson = context.getSharedPreferences(DP_FLOD_NAME,Context.MODE_PRIVATE).getString(DP_KEY_NEW_TYPE_CODE,"");
                CompatResult compatResult = new CompatResult();
                if (!TextUtils.isEmpty(newJson)) {
                    DeviceInfo newPhoneInfo = new DeviceInfo(newJson);
                    // Clears the saved value right after parsing, so each saved value drives one
                    // comparison; a repeated query then gets -32768.
                    context.getSharedPreferences(DP_FLOD_NAME,Context.MODE_PRIVATE).edit().putString(DP_KEY_NEW_TYPE_CODE,"").apply();
                    DeviceInfo currentInfo = new DeviceInfo();
                    if (newPhoneInfo.deviceType == currentInfo.deviceType) {
                        compatResult.setSupport(1);
                        compatResult.setCode(1);
                        compatResult.setData(1);
                        compatResult.setPermissions(new String[] {});
                    } else {
                        // Types differ: current 2 with stored 1 gives -16, current 1 with stored 2
                        // keeps -32, and any other mismatch gives -16384.
                        int result = -32;
                        if (currentInfo.deviceType == 2 && newPhoneInfo.deviceType == 1) {
                            result = -16;
                        } else if (currentInfo.deviceType != 1 || newPhoneInfo.deviceType != 2) {
                            result = -16384;
                        }
                        VideoWidgetLog.Logd(TAG, "getInfo: current old with type and code = "+result);
                        compatResult.setCode(result);
                    }
                } else {
                    compatResult = new CompatResult();
                    // No stored value: support stays at its default of 1 and code is -32768.
                    int result = -32768;
                    VideoWidgetLog.Logd(TAG, "getInfo: current old without type and code = "+result);
                    compatResult.setCode(result);
                }
                return compatResult.toJsonString();
            }else if ((key & 0x2000) == 0x2000) {
                CompatResult compatResult = new CompatResult();
                // Uses the value saved by setInfo(4096), which is used up the same way as in the
                // other branch.
                String oldJson = context.getSharedPreferences(DP_FLOD_NAME,Context.MODE_PRIVATE).getString(DP_KEY_OLD_TYPE_CODE,"");

                if (!TextUtils.isEmpty(oldJson)) {
                    DeviceInfo oldPhoneInfo = new DeviceInfo(oldJson);
                    DeviceInfo currentInfo = new DeviceInfo();
                    context.getSharedPreferences(DP_FLOD_NAME,Context.MODE_PRIVATE).edit().putString(DP_KEY_OLD_TYPE_CODE,"").apply();
                    if (oldPhoneInfo.deviceType == currentInfo.deviceType) {
                        compatResult = new CompatResult();
                        compatResult.setSupport(1);
                        compatResult.setCode(1);
                        compatResult.setData(1);
                        compatResult.setPermissions(new String[] {});
                    } else {
                        // Roles are swapped here: stored 2 with current 1 gives -16, stored 1 with
                        // current 2 keeps -32, and any other mismatch gives -16384.
                        int result= -32;
                        if (oldPhoneInfo.deviceType == 2 && currentInfo.deviceType == 1) {
                            result = -16;
                        } else if (oldPhoneInfo.deviceType != 1 || currentInfo.deviceType != 2) {
                            result = -16384;
                        }
                        VideoWidgetLog.Logd(TAG, "getInfo: current new with type and code = "+result);
                        compatResult.setCode(result);
                    }
                } else {
                    compatResult = new CompatResult();
                    int result = -32768;
                    VideoWidgetLog.Logd(TAG, "getInfo: current new without type and code = "+result);
                    compatResult.setCode(result);
                }
                return compatResult.toJsonString();
            }
            
        }
        return super.getInfo(key);
    }
}
