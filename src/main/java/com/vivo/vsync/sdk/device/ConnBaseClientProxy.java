/*
 * Client side of the connection library: starts and stops scans, turns found peers into cached
 * IDevice objects reported through linkCallback, connects and disconnects devices, and opens a
 * file transfer layer. connectSync sends a connect request and blocks on a latch that the
 * connection callbacks release, then reads back the connState they wrote. startScan blocks the
 * same way on the scan task's completion, for up to 5 s. The callbacks run on other threads and
 * share connState, wifiConnState and connectedTime with this proxy. init registers the
 * found-device listener and, when configured, the account-change callback.
 */
package com.vivo.vsync.sdk.device;

import android.os.Build;

import com.vivo.aiengine.find.device.sdk.FoundDeviceApi;
import com.vivo.connect.AccountsUpdateCallback;
import com.vivo.connect.ConnectBase;
import com.vivo.connect.ConnectOptions;
import com.vivo.connect.ConnectionCallback;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.discovery.ScanCallback;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.discovery.ScanOptions;
import com.vivo.connect.tasks.OnCompleteListener;
import com.vivo.connect.tasks.Task;
import com.vivo.vsync.sdk.ChannelDebugControl;
import com.vivo.vsync.sdk.Config;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.ScanLogger;
import com.vivo.vsync.sdk.channel.ChannelType;
import com.vivo.vsync.sdk.channel.OpCallback;
import com.vivo.vsync.sdk.track.TrackerUtil;
import com.vivo.vsync.sdk.util.ExecutorCache;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConnBaseClientProxy extends ConnBaseBasicProxy implements IClientProxy {

    private static final String TAG = "ConnBaseClientProxy";
    /**
     * Overwritten with the start time of each new connectSync call, so it only ever holds the
     * latest one.
     */
    private long timeConnectBegin;

    public ConnBaseClientProxy (LocalDeviceManager localDeviceManager, Config config) {
        super(localDeviceManager, config);
    }

    /**
     * Gets the device from DeviceCache, creating it with this proxy as owner when absent,
     * refreshes its name and passes it with the converted scan info to linkCallback. Scan results
     * reach it through the callback executor, and FoundDeviceApi results reach it through the
     * listener set in init.
     */
    private void onFoundDevice(ScanInfo scanInfo) {
        IDevice device = DeviceCache.getInstance().getOrCreateDevice(scanInfo.getDeviceId(),
                ConnBaseClientProxy.this);
        device.setName(scanInfo.getDeviceName());
        linkCallback.onScanCallback(device, ConnBaseUtil.transfer(scanInfo));
    }

    /**
     * Maps a connection status code to an ErrorCode.
     *
     * @param status4Conn status for conn
     * @return ErrorCode
     */
    public static ErrorCode transferConnState(int status4Conn){
        // Only 0 maps to SUCCESS and only 103 to BLUETOOTH_DISABLE; any other status, e.g. 5,
        // becomes DEVICE_DISCONNECT.
        if(status4Conn == 0){
            return ErrorCode.SUCCESS;
        }else if (status4Conn == 103){
            return ErrorCode.BLUETOOTH_DISABLE;
        }else{
            return ErrorCode.DEVICE_DISCONNECT;
        }
    }

    @Override
    public void cancelScan(String serviceId) {
        LinkLogger.i(TAG, "cancelScan:" + serviceId);
        // Stops, through the shared connection client, only the scan for this service id.
        ConnectBase.getConnectionClient(getContext()).stopScan(serviceId);
    }

    /**
     * Blocks the caller for up to 60 s. The latch is released on a success result (0 or 201), on a
     * failure result, or on a base-channel disconnect. If none arrives in time, or the wait is
     * interrupted, DISCONNECTED is returned.
     */
    @Override
    public ConnState connectSync(IDevice device, String extraInfo) {
        LinkLogger.d(TAG, "connectSync:" + device);
        LinkLogger.i(TAG, "connectSync:" + config.getAcceptTimeout() + ",extra:" + extraInfo);
        // A zero accept timeout is replaced by 10000 ms and written back into config, so later
        // connects also use 10000 unless config is changed again.
        if(config.getAcceptTimeout() == 0){
            config.setAcceptTimeout(10000L);
            LinkLogger.e(TAG, "connectAsync check accept timeout 10000");
        }
        // Each connect keeps its own start time. The tracked duration is the result time minus
        // this value.
        final long connectBegin = System.currentTimeMillis();
        timeConnectBegin = connectBegin;
        // Transfer mode and data amount start at 0; onTransferLayerSwitched only acts on data
        // amount 1, which openFileChannel requests later.
        ConnectOptions options =
                new ConnectOptions.Builder()
                        .setTransferMode(0)
                        .setDataAmount(0)

                        /*设置建立connection请求所需要的服务id*/
                        .setServiceId(device.getBaseServiceId())
                        /*设置当前连接的accept超时时间，单位ms*/
                        .setAcceptTimeout(config.getAcceptTimeout())
                        /*设置连接请求扩展信息*/
                        .setExtraInfo(extraInfo)
                        .build();
        // Count of one, so only the first release matters and later countDown calls do nothing;
        // callbacks can still arrive after connectSync has returned.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ConnectBase.getConnectionClient(getContext()).connect(
                Build.MODEL,
                device.getDeviceId(),
                options,
                new ConnectionCallback() {
                    /**
                     * 两端连接建立发出的通知
                     * @param deviceId      连接建立的设备id
                     * @param connInfo       连接过程中生成的相关信息
                     */
                    @Override
                    public void onConnectionInitiated(String deviceId, ConnectionInfo connInfo) {
                        // Stores the converted connection info on the cached device and starts the
                        // payload listener under config's service id, before any connection result
                        // arrives.
                        LinkLogger.i(TAG, "onConnectionInitiated:" + deviceId + "," + connInfo);
                        IDevice device = DeviceCache.getInstance()
                                .getDeviceById(deviceId);
                        device.setConnectInfo(ConnBaseUtil.transfer(connInfo));
                        acceptPayloadListener(deviceId, config.getServiceId());
                    }

                    /**
                     * connection 建立结果通知
                     *  @param deviceId       进行连接操作的设备id
                     *  @param connResult       连接结果
                     */
                    @Override
                    public void onConnectionResult(String deviceId,
                                                   ConnectionResult connResult) {
                        LinkLogger.i(TAG, "onConnectionResult:" + connResult.getStatus());
                        ChannelDebugControl.getInstance().addDebugMsg(100,
                                "连接结果:" + connResult.getStatus());
                        IDevice device = DeviceCache.getInstance().getDeviceById(deviceId);
                        // Status 0 and 201 both count as success. connState is written before
                        // countDown so the waiting thread reads CONNECTED; the device update,
                        // connectedTime and success tracking may run after connectSync has already
                        // returned.
                        if (connResult.getStatus() == 0
                                || connResult.getStatus() == 201) {
                            //do success
                            sendFunctionCode(deviceId);
                            connState = ConnState.CONNECTED;
                            if (null != countDownLatch) {
                                try {
                                    countDownLatch.countDown();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            setConnectSuccess(device, ConnAction.DO_CONNECT_SUCCESS);
                            long timeConnect = System.currentTimeMillis();
                            connectedTime = System.currentTimeMillis();
                            TrackerUtil.trackBleConnectSuccess((timeConnect - connectBegin));
                        } else if(connResult.getStatus() == 202){

                            // Status 202 neither changes state nor releases the latch, so
                            // connectSync keeps waiting for a later result or its 60 s limit.
                            LinkLogger.i(TAG, "onConnectionResult 202 do nothing");
                        }else {
                            //do fail
                            connState = ConnState.DISCONNECTED;
                            if (null != countDownLatch) {
                                try {
                                    countDownLatch.countDown();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Status 223 reports CIPHER_NOT_VALID and any other failing status,
                            // e.g. 500, reports CONNECT_FAIL. The tracked fail code is derived
                            // from the raw status through ConnBaseUtil.transfer, not from
                            // errorCode.
                            ErrorCode errorCode = ErrorCode.CONNECT_FAIL;
                            if(connResult.getStatus() == 223){
                                //加密不合法
                                errorCode = ErrorCode.CIPHER_NOT_VALID;
                            }
                            onDisconnect(device, errorCode, ConnAction.CONNECT_FAIL);
                            TrackerUtil.trackBleConnectFail(ConnBaseUtil.transfer(connResult.getStatus()).getCode());
                        }
                    }

                    /**
                     * connection 已经断开，
                     * @param deviceId       进行连接操作的设备id
                     * @param onDisconnected 连接断开的通道
                     */
                    @Override
                    public void onDisconnected(String deviceId, int onDisconnected) {
                        LinkLogger.i(TAG, "onDisconnected:" + deviceId + ",channel:" + onDisconnected);
                        IDevice device = DeviceCache.getInstance().getDeviceById(deviceId);
                        // Channel 0 is the base link: it notifies the disconnect, tracks time
                        // since connectedTime, marks DISCONNECTED and releases the latch, so a
                        // drop during a connect ends connectSync with DISCONNECTED. Channel 1 only
                        // marks wifiConnState, and any other channel is just logged.
                        if (onDisconnected == 0) {
                            onDisconnect(device, ErrorCode.UNKNOWN, ConnAction.DISCONNECT);
                            long currentTime = System.currentTimeMillis();
                            TrackerUtil.trackDisconnect(currentTime - connectedTime);
                            connState = ConnState.DISCONNECTED;
                            if (null != countDownLatch) {
                                try {
                                    countDownLatch.countDown();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (onDisconnected == 1) {
                            wifiConnState = ConnState.DISCONNECTED;
                        }else{
                            LinkLogger.e(TAG, "onDisconnected unSupport channel:" + deviceId + ",channel:" + onDisconnected);
                        }
                    }

                    @Override
                    public void onTransferLayerSwitched(String deviceId, SwitchLayerResult switchLayerResult){
                        LinkLogger.w(TAG, "onTransferLayerSwitched:" + deviceId + ",Status："
                                + switchLayerResult.getStatus() + ",data_amount："
                                + switchLayerResult.getDataAmount());
                        // Wifi connect success is dispatched for the File channel only when data
                        // amount is 1 and ConnBaseUtil.isConnect accepts the status; every other
                        // switch result is only logged.
                        if(switchLayerResult.getDataAmount() == 1
                                && ConnBaseUtil.isConnect(switchLayerResult.getStatus())){
                            dispatchWifiConnectSuccess(ChannelType.File);
                        }
                    }
                }
        );

        LinkLogger.d(TAG, "connectSync wait connect 60s");
        boolean finished = false;
        try {
            // An interrupt sets the thread's interrupt flag again so callers can still see it, and
            // finished then stays false.
            finished = countDownLatch.await(60000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        if (!finished) {
            LinkLogger.d(TAG, "connectSync no result, return DISCONNECTED");
            return ConnState.DISCONNECTED;
        }

        LinkLogger.d(TAG, "connectSync finish connState:" + connState);
        // This is the value the releasing callback wrote just before its countDown.
        return connState;
    }

    @Override
    public void disconnectDevice(IDevice device) {
        LinkLogger.i(TAG, "disconnectDevice:" + device);
        // Only sends the request for the device's base service id and device id; this method
        // changes no state itself.
        ConnectBase.getConnectionClient(getContext()).disconnect(device.getBaseServiceId(), device.getDeviceId());
    }

    @Override
    public String getBaseServiceId() {
        return localDeviceManager.getBaseServiceId();
    }

    @Override
    public void init(Config config) {
        LinkLogger.d(TAG, "init");
        // FoundDeviceApi results take the same onFoundDevice path as scan results, but run on the
        // listener's own thread instead of the callback executor.
        FoundDeviceApi.create(getContext()).setResultListener(new FoundDeviceApi.ScanResultListener(){
            @Override
            public void onFoundService(ScanInfo scanInfo) {
                super.onFoundService(scanInfo);
                LinkLogger.d(TAG, "found service " + scanInfo);
                ConnBaseClientProxy.this.onFoundDevice(scanInfo);
            }
        });
        // Account updates are watched only when handoff handling is off and account checking is
        // on. Each update is forwarded to linkCallback.onAccountChange if a callback is set.
        if(!config.isNeedHandleOff() && config.isCheckVivoAccount()){
            LinkLogger.d(TAG, "init setAccountsUpdateCallback");
            ConnectBase.getConnectionClient(getContext()).setAccountsUpdateCallback(new AccountsUpdateCallback() {
                @Override
                public void onAccountsUpdated(List<String> list, boolean removed) {
                    // 账户改变回调通知
                    LinkLogger.w(TAG, "onAccountsUpdated");
                    if (null != linkCallback) {
                        linkCallback.onAccountChange();
                    } else {
                        LinkLogger.w(TAG, "onAccountsUpdated linkCallback= null");
                    }
                }
            });
        }
    }

    @Override
    public void openFileChannel(IDevice device, OpCallback callback) {
        LinkLogger.i(TAG, "openFileChannel:" + device);
        // The callback is stored before the switch is requested, so it is already in place when
        // the switch result comes back. The 1 passed here matches the data amount that
        // onTransferLayerSwitched checks for.
        addWifiConnectOpCallback(callback);
        ConnectBase.getConnectionClient(getContext()).switchTransferLayer(device.getBaseServiceId(),
                device.getDeviceId(),
                1);
    }

    @Override
    public ErrorCode release() {
        LinkLogger.d(TAG, "release");
        // Releases the shared connection client and returns SUCCESS in every case.
        ConnectBase.getConnectionClient(getContext()).release();
        return ErrorCode.SUCCESS;
    }

    @Override
    public ErrorCode startScan(String serviceId) {
        LinkLogger.i(TAG, "startScan" + serviceId + ",isCheckVivoAccount:" + config.isCheckVivoAccount());
        // Account checking follows config; device type, strategy and scan mode are fixed values.
        ScanOptions scanOptions = new ScanOptions.Builder()
                //设备类型
                .setDeviceType(0)
                //设置扫描准则模式
                .setStrategy(3)
                //设置扫描模式
                .setScanMode(1)
                .setCheckVivoAccount(config.isCheckVivoAccount())
                .build();
        ScanCallback scanCallback = new ScanCallback() {
            /**
             * @param deviceId deviceId
             * @param scanInfo  扫描信息
             */
            @Override
            public void onFound(String deviceId, ScanInfo scanInfo) {
                ScanLogger.i(TAG, "onFound:" + deviceId + ", scanInfo:" + scanInfo.toString());
                // Found results are submitted to the callback executor, so onFoundDevice and
                // linkCallback run off the scan callback's thread.
                ExecutorCache.getInstance().getCallbackExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                       onFoundDevice(scanInfo);
                    }
                });
            }

            @Override
            public void onLost(String deviceId) {
                LinkLogger.i(TAG, "onLost" + deviceId);
                // Passes whatever DeviceCache returns for this id straight to onDeviceLost.
                linkCallback.onDeviceLost(DeviceCache.getInstance().getDeviceById(deviceId));
            }
        };
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // A one-element array lets the completion listener write the result. It stays UNKNOWN if
        // the task reports an unlisted code or the listener has not run before the wait ends.
        final ErrorCode[] result = {ErrorCode.UNKNOWN};
        ConnectBase.getConnectionClient(getContext()).startScan(serviceId, scanOptions, scanCallback)
                //开启扫描，Task 可添加回调监听结果
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        LinkLogger.i("startScan onComplete:" + task.isComplete());
                        try {
                            int errorCode = task.getErrorCode();
                            LinkLogger.i(TAG, "startScan onComplete errorCode:" + errorCode);
                            // 103 maps to BLUETOOTH_DISABLE, while 0 and 106 both map to SUCCESS;
                            // any other code, e.g. 104, leaves UNKNOWN.
                            switch (errorCode) {
                                case 103:
                                    result[0] = ErrorCode.BLUETOOTH_DISABLE;
                                    break;
                                case 106:
                                    result[0] = ErrorCode.SUCCESS;
                                    break;
                                case 0:
                                    result[0] = ErrorCode.SUCCESS;
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            LinkLogger.e(TAG, "startScan onComplete exception", e);
                        }

                        // The latch is released even when reading the error code threw, so the
                        // wait ends at once with the result left unchanged.
                        if (null != countDownLatch) {
                            try {
                                countDownLatch.countDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        try {
            // Waits at most 5000 ms. The result of await is ignored, so on timeout the method
            // returns whatever result holds, normally UNKNOWN.
            countDownLatch.await(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkLogger.i(TAG, "startScan result:" + result[0]);
        return result[0];
    }
}
