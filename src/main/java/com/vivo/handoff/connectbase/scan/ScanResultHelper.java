/*
 * Sets up device discovery once per process. registerListener creates the shared FoundDeviceApi,
 * copies any launch hooks into ConnectBaseLaunchManager, and attaches the scan-result listener
 * only on pads. sFoundDeviceApi is static, so later calls from any instance do nothing, and their
 * hooks are never added. The constructors chain so that the default listener is a
 * DefaultScanResultListener built on the same context.
 */
package com.vivo.handoff.connectbase.scan;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vivo.aiengine.find.device.sdk.FoundDeviceApi;
import com.vivo.handoff.connectbase.launch.ConnectBaseLaunchManager;
import com.vivo.handoff.connectbase.launch.IConnectBaseLaunch;

import java.util.List;

import device.props.SystemPropertyUtil;

import app.log.Logger;

public final class ScanResultHelper {
    private final String TAG;
    private final Context mContext;
    private static FoundDeviceApi sFoundDeviceApi;
    private final List<IConnectBaseLaunch> mIConnectBaseLaunches;
    private final FoundDeviceApi.ScanResultListener mScanResultListener;
    {
        TAG = "ScanResultHelper";
    }
    public ScanResultHelper(@NonNull Context context) {
        // A null hook list means no hooks are registered.
        this(context, null);
    }
    public ScanResultHelper(@NonNull Context context, List<IConnectBaseLaunch> launches) {
        // The default listener is built immediately, so BleManager.init runs even if
        // registerListener is never called or the device is a phone.
        this(context, new DefaultScanResultListener(context), launches);
    }
    public ScanResultHelper(@NonNull Context context, @NonNull FoundDeviceApi.ScanResultListener listener, List<IConnectBaseLaunch> launches) {
        mContext = context.getApplicationContext();
        mScanResultListener = listener;
        mIConnectBaseLaunches = launches;
    }
    private void debug(String format, Object... args) {
        Logger.error(TAG, String.format(format, args));
    }
    private void initLaunch() {
        if (mIConnectBaseLaunches != null) {
            for (IConnectBaseLaunch launch : mIConnectBaseLaunches) {
                ConnectBaseLaunchManager.getInstance().addLaunch(launch);
            }
        }
    }
    public void registerListener() {
        // Only the first call across all instances does any work; later calls, even with other
        // hooks, return at once.
        if (sFoundDeviceApi == null) {
            debug("ScanResultHelper registerListener--->");
            sFoundDeviceApi = FoundDeviceApi.create(mContext);
            initLaunch();

            // On non-pad devices the API is still created and hooks are added, but no listener is
            // attached, so no scan callbacks reach mScanResultListener.
            if (SystemPropertyUtil.IS_PAD) {
                debug("ScanResultHelper mScanResultListener Pad is invoking --->");
                sFoundDeviceApi.setResultListener(mScanResultListener);
            } else {
                debug("ScanResultHelper mScanResultListener Phone not is invoking --->");
            }
        }
    }
}
