/*
 * Shared base for the client and server proxies that carry messages and files over the ConnectBase
 * connection client. Outgoing messages enter a blocking deque through sendData. A write thread
 * started in the constructor drains that deque in startWriteLoop. packAndSendData then checks the
 * device state, packs the message, cuts it into pieces and hands each piece to sendDataImp as a
 * bytes payload. Incoming bytes payloads accepted by acceptPayloadListener pass through
 * onReceiveData into a ProtocolAssembler, whose callback routes type 10 function codes to
 * handleFunctionCode and all other data to ChannelCore. Files go out as stream payloads and are
 * tracked in taskFileMap by payload id until a transfer update reports success or failure. Wi-Fi
 * open-channel callbacks are collected and then notified once on a callback executor.
 */
package com.vivo.vsync.sdk.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vivo.connect.ConnectBase;
import com.vivo.connect.ConnectServiceListener;
import com.vivo.connect.tasks.OnCompleteListener;
import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadCallback;
import com.vivo.connect.transfer.PayloadTransferUpdate;
import com.vivo.vsync.sdk.ChannelDebugControl;
import com.vivo.vsync.sdk.Config;
import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.ChannelCore;
import com.vivo.vsync.sdk.channel.ChannelType;
import com.vivo.vsync.sdk.channel.OpCallback;
import com.vivo.vsync.sdk.channel.ProcessData;
import com.vivo.vsync.sdk.channel.ProcessFile;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.channel.protocol.PieceData;
import com.vivo.vsync.sdk.channel.protocol.ProtocolAssembler;
import com.vivo.vsync.sdk.channel.task.FileManager;
import com.vivo.vsync.sdk.data.IMessageSendListener;
import com.vivo.vsync.sdk.track.TrackerUtil;
import com.vivo.vsync.sdk.util.ExecutorCache;
import com.vivo.vsync.sdk.util.Util;
import com.vivo.vsync.sdk.util.UtilCrc;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 客户端和服务端公共的代理类
 */
public abstract class ConnBaseBasicProxy implements IDataHandler {

    private static final String TAG = "ConnBaseBasicProxy";
    /**
     * Set by registerCallback; setConnectSuccess and onDisconnect log and skip the notification
     * while it is null.
     */
    public LinkCallback linkCallback;
    /**
     * Reassembles incoming byte payloads for onReceiveData; onDisconnect resets it.
     */
    private ProtocolAssembler protocolAssembler = new ProtocolAssembler();
    public Config config;
    public LocalDeviceManager localDeviceManager;
    public long connectedTime;
    public ConnState connState =ConnState.DISCONNECTED;
    public ConnState wifiConnState = ConnState.DISCONNECTED;
    public static int RAW_DATA_THRESHOLD = 50;
    //数据包大小
    private static final int PIECE_SIZE = 2000;
    //保存文件传输任务数据<payloadId,procesFile>
    public ConcurrentHashMap<Long, ProcessFile> taskFileMap = new ConcurrentHashMap<Long, ProcessFile>();
    /**
     * Unbounded LinkedBlockingDeque. sendData puts at the tail and the single write loop takes
     * from the head, so queued messages are sent one at a time in the order they were queued.
     */
    public BlockingDeque<DataWrapper> mBlockingDeque;

    /**
     * The only message WriteCallback handles; initWriteHandler posts it once.
     */
    public static final int MSG_WRITE_INIT = 1;
    public Handler mWriteHandler;
    public HandlerThread mWriteHandlerThread;
    public final String NAME_WRITE_HANDLER = "Pipe_Write_Handler";

    /**
     * True while no write loop is running; startWriteLoop returns at once if it finds it false.
     */
    public boolean mIsWriteLoopExit = true;
    /**
     * Every add, remove and dispatch synchronizes on this list itself. Each dispatch clears the
     * list, so a callback hears one result per registration.
     */
    private CopyOnWriteArrayList<OpCallback> openChannelCallbackList = new CopyOnWriteArrayList<>();
    /**
     * Held while startWriteLoop marks itself exited after leaving its loop.
     */
    public final Object statusLock = new Object();

    /**
     * The deque is created before initWriteHandler because the write loop may start taking from it
     * on the new thread before this constructor returns. The assembler callback and the
     * service-disconnect listener are wired afterwards.
     */
    public ConnBaseBasicProxy(LocalDeviceManager deviceManager, Config config){
        this.config = config;
        this.localDeviceManager = deviceManager;
        mBlockingDeque = new LinkedBlockingDeque<>();
        initWriteHandler();

        protocolAssembler.setCallback(new ProtocolAssembler.Callback() {
            @Override
            public void onReceiveData(RemoteInfo remoteInfo, PieceData pieceData) {

                LinkLogger.d(TAG, "protocolAssembler onReceiveData:"+remoteInfo);

                // The assembled bytes are unpacked into a ProcessData; its type then decides the
                // route.
                ProcessData processData = new ProcessData();
                processData.unpackData(pieceData.data);
                // type 10: 功能码数据
                if (processData.type == 10){
                    handleFunctionCode(remoteInfo, processData);
                }else{
                    // Every type other than 10 goes to the ChannelCore singleton.
                    ChannelCore.getInstance().onReceiveData(processData);
                }
            }
        });

        //监听Service的断掉事件
        ConnectBase.getConnectionClient(getContext()).setServiceListener(new ConnectServiceListener() {
            @Override
            public void onServiceDisconnect() {
                // When the connection service drops, the loss is reported with LOCAL_DISCONNECT
                // through onLocalDisconnect to localDeviceManager.
                LinkLogger.e(TAG, "setServiceListener onServiceDisconnect");
                onLocalDisconnect(ErrorCode.LOCAL_DISCONNECT);
            }
        });
    }

    //写线程处理消息
    public class WriteCallback implements Handler.Callback{

        private WriteCallback() {
        }

        @Override
        public boolean handleMessage(final Message msg) {
            // The write loop catches an item's packing or sending failure itself; anything else
            // thrown out of it ends up here with mIsWriteLoopExit still false, so another
            // MSG_WRITE_INIT would return at once without looping.
            try{
                switch (msg.what){
                    case MSG_WRITE_INIT:
                        startWriteLoop();
                        break;
                }
            }catch (Exception e){
                LinkLogger.e(TAG,"WriteCallback, exception : " + e + ", stopConnect()");
            }
            // Returning true tells the Handler that the message was consumed.
            return true;
        }
    }

    /**
     * Creates the Pipe_Write_Handler thread, binds a Handler to its looper and posts
     * MSG_WRITE_INIT, so startWriteLoop runs on that thread. The loop blocks in take and does not
     * return, so this looper handles no other message while the loop runs.
     */
    private void initWriteHandler() {
        LinkLogger.d(TAG, "initWriteHandler");
        mWriteHandlerThread = new HandlerThread(NAME_WRITE_HANDLER);
        mWriteHandlerThread.start();
        mWriteHandler = new Handler(mWriteHandlerThread.getLooper(), new WriteCallback());
        mWriteHandler.sendEmptyMessage(MSG_WRITE_INIT);
    }

    /**
     * Blocks until an item is queued. If the wait is interrupted it logs and returns null, and
     * startWriteLoop just goes round again.
     */
    private DataWrapper getSendPipePack(){
        DataWrapper dataPack = null;
        try{
            dataPack = mBlockingDeque.take();
        }catch (InterruptedException e){
            LinkLogger.w(TAG, "getSendPipePack(), getSendPipePack fail : ", e);
        }

        return dataPack;
    }

    /**
     * Each queued wrapper is passed to packAndSendData. packAndSendData reports its own failures
     * to the message listener. Any exception it throws is caught here and reported as
     * DEVICE_DISCONNECT, so one bad item does not end the loop.
     */
    private void startWriteLoop(){
        LinkLogger.d(TAG, "startWriteLoop");
        if(!mIsWriteLoopExit){
            LinkLogger.w(TAG, "startWriteLoop true return");
            return;
        }

        mIsWriteLoopExit = false;
        while(!mIsWriteLoopExit){
            DataWrapper  dataWrapper = getSendPipePack();
            if(null == dataWrapper){
                LinkLogger.w(TAG, "startWriteLoop() DataWrapper=null continue");
                continue;
            }
            try{
                packAndSendData(dataWrapper.remoteInfo,dataWrapper.processData);
            }catch (Exception e){
                LinkLogger.e(TAG, "startWriteLoop packAndSendData exception", e);
                if (dataWrapper.processData != null && dataWrapper.processData.messageSendListener != null) {
                    dataWrapper.processData.messageSendListener.onSendFail(ErrorCode.DEVICE_DISCONNECT);
                }
            }
        }
        LinkLogger.w(TAG, "startWriteLoop() mIsWriteLoopExit true break");

        // Sets the flag back to true on exit so a later MSG_WRITE_INIT could start a new loop.
        synchronized (statusLock){
            LinkLogger.e(TAG, "startWriteLoop out of loop");
            mIsWriteLoopExit = true;
            return;
        }
    }

    /**
     * The constructor already calls this, so the DeviceLinkManager context is read while the proxy
     * is being built.
     */
    public Context getContext() {
        return DeviceLinkManager.getInstance().getContext();
    }

    @Override
    public void registerCallback(LinkCallback linkCallback){
        this.linkCallback=linkCallback;
    }

    /**
     * Default for the server side: it does not connect and always answers DISCONNECTED.
     */
    @Override
    public ConnState connectSync(IDevice device, String extra) {
        LinkLogger.w(TAG, "connectSync not imp in server, and ignore this message.");
        return ConnState.DISCONNECTED;
    }

    /**
     *
     * 获取当前root Device的baseServiceId
     *
     **/
    @Override
    public String getBaseServiceId() {
        return localDeviceManager.getBaseServiceId();
    }

    /**
     *
     * 获取本机设备ID，最多等待10秒
     *
     **/
    @Override
    public String getMyDeviceId(){

        LinkLogger.i(TAG, "getMyDeviceId");
        final CountDownLatch countDownLatch= new CountDownLatch(1);
        final String[] deviceIds = new String[1];

        ConnectBase.getConnectionClient(getContext()).getDeviceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                LinkLogger.i(TAG, "getMyDeviceId onComplete");
                try{

                    if (task.isSuccessful()) {

                        deviceIds[0] = task.getResult();
                        LinkLogger.i(TAG,"getMyDeviceId onComplete success:"+deviceIds[0]);
                    } else {
                        LinkLogger.e(TAG, "getMyDeviceId onComplete");

                        deviceIds[0]="";
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    LinkLogger.e(TAG, "getMyDeviceId onComplete exception", e);
                    deviceIds[0]="";
                }

                if(countDownLatch!=null){
                    try{

                        // Releases the caller waiting in await below, whether the lookup succeeded
                        // or not.
                        countDownLatch.countDown();

                    }catch (Exception e){

                        e.printStackTrace();

                    }
                }

            }
        });

        try {
            countDownLatch.await(10*1000, TimeUnit.MILLISECONDS);
        }catch (Exception e){
            e.printStackTrace();
        }

        return deviceIds[0];
    }

    @Override
    public void disconnectDevice(IDevice device){
        LinkLogger.i(TAG, "disconnectDevice:"+device);

        // Asks ConnectBase to drop the link, using the device's own base service id and device id.
        ConnectBase.getConnectionClient(getContext()).disconnect(device.getBaseServiceId(),device.getDeviceId());
    }

    /**
     * dataParams is parsed as a JSON object and a missing funCode counts as 0. For example,
     * {"funCode":1110} from sendFunctionCode sets 1110 on the sender's entry in DeviceCache. Empty
     * params, an unknown device or a parse error are logged and otherwise ignored.
     */
    public void handleFunctionCode(RemoteInfo remoteInfo, ProcessData processData) {
        String dataParams = processData.dataParams;
        LinkLogger.i(TAG, "handleFunctionCode:" + dataParams + ",remoteInfo:" + remoteInfo);
        if (TextUtils.isEmpty(dataParams)) {
            LinkLogger.e(TAG, "handleFunctionCode switchData null");
            return;
        }
        try {
            JsonObject jsonObject = new JsonParser().parse(dataParams).getAsJsonObject();
            int functionCode = jsonObject.has("funCode") ? jsonObject.get("funCode").getAsInt() : 0;
            String deviceId = remoteInfo.getDeviceId();
            IDevice device = DeviceCache.getInstance().getDeviceById(deviceId);
            if (device == null) {
                LinkLogger.e(TAG, "handleFunctionCode device == null");
                return;
            }
            device.setFunctionCode(functionCode);
        } catch (Exception e) {
            e.printStackTrace();
            LinkLogger.e(TAG, "handleFunctionCode exception", e);
        }
    }

    @Override
    public ErrorCode sendData( RemoteInfo remoteInfo, ProcessData processData) {

        LinkLogger.d(TAG, "sendData");
        try {
            mBlockingDeque.put(new DataWrapper(remoteInfo, processData));
        }catch (Exception e){
            LinkLogger.w(TAG, "saveResponseCallback exception", e);
        }
        return ErrorCode.SUCCESS;
    }

    @Override
    public void onReceiveData(RemoteInfo remoteInfo, byte[] data) {

        int crc16 = (int) UtilCrc.crc16ccitt_XModel(data);
        LinkLogger.d(TAG, "onReceiveDataL:[" + data.length + "] (" + crc16 + ") " + Util.toHexString(Util.split(data)));

        protocolAssembler.readData(remoteInfo, data);
    }

    @Override
    public ErrorCode release() {

        LinkLogger.e(TAG, "release but no nothing!");

        try{
            mWriteHandlerThread.quitSafely();
        }catch (Exception e){
            e.printStackTrace();
        }

        return ErrorCode.DEVICE_NOT_INIT;
    }

    /**
     * Runs on the write thread. It checks the device, packs and slices the message, and sends the
     * pieces in order. The first piece that does not return SUCCESS stops the rest and goes to
     * onSendFail. Otherwise onSendSuccess gets the elapsed milliseconds. sendDataImp returns
     * SUCCESS once sendPayload is called, so that time covers packing and hand-off, not delivery.
     */
    public ErrorCode packAndSendData(RemoteInfo remoteInfo, ProcessData processData){

        LinkLogger.d(TAG, "packAndSendData");

        // The lookup goes through DeviceLinkManager, while handleFunctionCode uses DeviceCache.
        IDevice deviceTmp = DeviceLinkManager.getInstance().getDeviceById(remoteInfo.getDeviceId());

        if(deviceTmp==null){
            LinkLogger.e("packAndSendData error with device not exist");
            if (processData.messageSendListener != null) {
                processData.messageSendListener.onSendFail(ErrorCode.DEVICE_DISCONNECT);
            }
            return ErrorCode.DEVICE_DISCONNECT;
        }

        // Type 10 skips the CONNECTED check, so a function code can go out before the link is
        // fully up, but the device must still be known to DeviceLinkManager.
        ConnState  state = deviceTmp.getConnState();
        // 功能码数据(type 10)不要求已连接
        if (processData.type!=10){
            if(state!=ConnState.CONNECTED){
                LinkLogger.e(TAG, "packAndSendData error with state is disconnected");

                ChannelDebugControl.getInstance().addDebugMsg(100,"连接失败！！");
                if (processData.messageSendListener != null) {
                    processData.messageSendListener.onSendFail(ErrorCode.DEVICE_DISCONNECT);
                }
                return ErrorCode.DEVICE_DISCONNECT;
            }
        }

        // onSendStart comes only after the device and state checks pass, so a rejected message
        // gets onSendFail without a start.
        if (processData.messageSendListener != null) {
            processData.messageSendListener.onSendStart();
        }
        long startTime = System.currentTimeMillis();
        byte[] bytes = processData.packData();
        PieceData pieceData = new PieceData();
        pieceData.setData(bytes);
        // Each piece is sent as a separate bytes payload, in the order getByteList returns them.
        for (byte[] bytes2 : pieceData.getByteList(PIECE_SIZE)) {
            ErrorCode sendResult = sendDataImp(remoteInfo, bytes2);
            if (sendResult != ErrorCode.SUCCESS) {
                if (processData.messageSendListener != null) {
                    processData.messageSendListener.onSendFail(sendResult);
                }
                return sendResult;
            }
        }

        long endTime = System.currentTimeMillis();
        if (processData.messageSendListener != null) {
            processData.messageSendListener.onSendSuccess(endTime - startTime);
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Wraps one piece in a bytes Payload and starts sendPayload without waiting for it. The
     * completion listener only records tracking data: elapsed time on success, or the error code
     * mapped through ConnBaseUtil.transfer on failure. The method returns SUCCESS either way.
     */
    public ErrorCode sendDataImp(RemoteInfo remoteInfo, byte[] data){

        final String deviceId = remoteInfo.getDeviceId();
        Payload payload = Payload.fromBytes(data);

        LinkLogger.d(TAG,"sendDataImp:"+deviceId +"," +payload.getId());

        // As on the receive side, the CRC is only logged.
        int crc16 = (int) UtilCrc.crc16ccitt_XModel(data);
        LinkLogger.d(TAG, "sendDataImp CRC:[" + data.length + "] (" + crc16 + ") " + Util.toHexString(Util.split(data)));

        final long timeBegin = System.currentTimeMillis();

        ConnectBase.getConnectionClient(getContext()).sendPayload(deviceId, remoteInfo.getServiceId(), payload, -1).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    long timeTrack = System.currentTimeMillis() - timeBegin;
                    TrackerUtil.trackBasicRequestSuccess(timeTrack);
                } else {
                    int code = task.getErrorCode();

                    LinkLogger.e(TAG, "sendDataImp addOnCompleteListener error:"+code);
                    TrackerUtil.trackBasicRequestFail(ConnBaseUtil.transfer(code).getCode());
                }
            }
        });
        return ErrorCode.SUCCESS;
    }

    @Override
    public ErrorCode sendFile(final RemoteInfo remoteInfo,final  ProcessFile processFile ){

        Payload payload;

        try{
            String fileNameStr = processFile.file.getName();
            LinkLogger.d(TAG, "sendFile processFile:" + processFile);
            payload = Payload.fromStream(processFile.inputStream, fileNameStr, processFile.fileSize);
            payload.setExtraInfo(ProcessFile.getJsonString(processFile));
        }catch (Exception e){
            LinkLogger.e(TAG, "sendFile file error", e);
            return ErrorCode.FILE_NOT_EXIST;
        }
        //保存<payloadId,procesFile>
        taskFileMap.put(payload.getId(), processFile);

        // The failure listener here only logs and tracks. The ProcessFile's own listener hears the
        // result only through onPayloadTransferUpdate.
        ConnectBase.getConnectionClient(getContext()).sendPayload(remoteInfo.getDeviceId(), remoteInfo.getServiceId(), payload, 1).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                LinkLogger.d(TAG, "sendFile completed:");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LinkLogger.e(TAG, "sendFile onFailure:", e);
                TrackerUtil.trackFileTransferFail(ErrorCode.FILE_TRANSFER_ERROR.getCode());
            }
        });

        return ErrorCode.SUCCESS;
    }

    /**
     * Queues a type 10 message with code 0 and params {"funCode":1110}. The receiver's
     * handleFunctionCode stores 1110 on this device. The RemoteInfo carries only the device id.
     */
    public void sendFunctionCode(final String deviceId){

        ProcessData processData = new ProcessData();
        processData.code = 0;
        processData.type = 10;
        HashMap<String,Object> map = new HashMap<>();
        map.put("funCode", 1110);
        String json = new Gson().toJson(map);
        processData.dataParams =  json;

        LinkLogger.i(TAG,"sendFunctionCode:"+processData.dataParams);

        RemoteInfo remoteInfo = new RemoteInfo();
        remoteInfo.setDeviceId(deviceId);

        sendData(remoteInfo,processData);
    }

    /**
     * Accepts the connection for this service and device and installs the callback that receives
     * all payloads and transfer updates for it. Each received payload gets a new RemoteInfo built
     * from the callback's device id and the captured serviceId.
     */
    public void acceptPayloadListener(String deviceId,final String serviceId ){
        LinkLogger.i(TAG, "acceptPayloadListener:");

        ConnectBase.getConnectionClient(getContext()).acceptConnection(serviceId, deviceId, new PayloadCallback() {
            @Override
            public void onPayloadReceived(String deviceId, Payload payload) {
                LinkLogger.d(TAG, "onPayloadReceived:"+deviceId+",payload:"+payload.getId());

                RemoteInfo remoteInfo = new RemoteInfo();
                remoteInfo.setDeviceId(deviceId);
                remoteInfo.setServiceId(serviceId);

                // 1: 字节数据, 2: 文件
                if( payload.getType()== Payload.TYPE_BYTES){
                    // Bytes payloads go into the assembler path through onReceiveData.
                    ConnBaseBasicProxy.this.onReceiveData(remoteInfo,payload.asBytes());
                }else if(payload.getType()== Payload.TYPE_FILE){
                    // File-type payloads are only logged here; their content is handled in
                    // onFileReceived.
                    LinkLogger.e(TAG, "onPayloadReceived payload Type.FILE");
                }
            }

            @Override
            public void onPayloadTransferUpdate(String deviceId, PayloadTransferUpdate payloadTransferUpdate) {
                try{
                    if(payloadTransferUpdate == null){
                        LinkLogger.e(TAG, "onPayloadTransferUpdate payloadTransferUpdate=null");
                        return;
                    }

                    // SUCCESS and FAILURE each notify the file's listener once and then drop its
                    // map entry. Updates whose payload id is not in taskFileMap, such as incoming
                    // transfers, do nothing.
                    int status = payloadTransferUpdate.getStatus();
                    LinkLogger.d(TAG,"onPayloadTransferUpdate:"+payloadTransferUpdate.getStatus()+"total:"+payloadTransferUpdate.getTotalBytes());
                    if(status == PayloadTransferUpdate.SUCCESS){
                        //成功回调，移除<payloadId,procesFile>
                        ProcessFile processFileRetrieved =  taskFileMap.get(payloadTransferUpdate.getPayloadId());
                        if(processFileRetrieved != null){
                            processFileRetrieved.onFileTransferListener.onSuccess(processFileRetrieved);
                            taskFileMap.remove(payloadTransferUpdate.getPayloadId());
                        }

                    }else if(status == PayloadTransferUpdate.IN_PROGRESS){
                        //进度回调
                        long progress = payloadTransferUpdate.getBytesTransferred() / payloadTransferUpdate.getTotalBytes();
                    }else  if(status == PayloadTransferUpdate.FAILURE){
                        //失败回调,移除<payloadId,procesFile>
                        ProcessFile processFileRetrieved =  taskFileMap.get(payloadTransferUpdate.getPayloadId());
                        if(processFileRetrieved != null){
                            processFileRetrieved.onFileTransferListener.onFail(processFileRetrieved,ErrorCode.FILE_TRANSFER_ERROR);
                            taskFileMap.remove(payloadTransferUpdate.getPayloadId());
                        }
                    }
                }catch (Exception e){
                    LinkLogger.e(TAG, "onPayloadTransferUpdate ERROR", e);
                }
            }

            @Override
            public void onFileReceived(String deviceId, Payload payload, InputStream payloadFile) {
                LinkLogger.d(TAG, "onFileReceived:"+payload);

                // Extra info is the ProcessFile JSON that the sender's sendFile attached.
                String textParams = payload.getExtraInfo();

                // TYPE_FILE and TYPE_STREAM are saved the same way; any other type is only logged.
                if( payload.getType() == Payload.TYPE_FILE){
                    saveFile(payloadFile, textParams);
                }

                else if( payload.getType() == Payload.TYPE_STREAM){
                    saveFile(payloadFile, textParams);
                }else{
                    LinkLogger.e(TAG, "onFileReceived type error:"+payload.getType());
                }

            }
        });
    }

    /**
     * Looks up DeviceCache, as handleFunctionCode does, not DeviceLinkManager as packAndSendData
     * does.
     */
    public IDevice getDeviceById(String deviceId) {
        return DeviceCache.getInstance().getDeviceById(deviceId);
    }

    /**
     * Resets the assembler before notifying linkCallback, so reassembly starts afresh for a later
     * connection.
     */
    public void onDisconnect(final IDevice device, ErrorCode errorCode, final  ConnAction connAction){
        protocolAssembler.reset();
        if(linkCallback!=null){
            linkCallback.onDeviceDisConnected(device,errorCode,connAction);

        }else{
            LinkLogger.e(TAG, "setConnectSuccess setDisconnect = null!!!");
        }
    }

    /**
     * contains and add are checked together under the list lock, so the same callback is never
     * stored twice even when threads race.
     */
    public void addWifiConnectOpCallback(OpCallback opCallback){
        synchronized (openChannelCallbackList){

            if(!openChannelCallbackList.contains(opCallback)){
                openChannelCallbackList.add(opCallback);
            }else{
                LinkLogger.w(TAG,"addWifiConnectOpCallback opCallback contains!");
            }

        }
    }

    public void removeWifiConnectOpCallback(OpCallback opCallback){
        synchronized (openChannelCallbackList){
            openChannelCallbackList.remove( opCallback );
        }
    }

    /**
     * Runs on the callback executor, not the caller's thread. The list lock is held while every
     * callback runs and the list is cleared. A callback registered by another thread during that
     * time waits and then stays for the next result.
     */
    public void dispatchWifiConnectSuccess(final  ChannelType channelType){

        ExecutorCache.getInstance().getCallbackExecutor().submit(new Runnable() {
            @Override
            public void run() {
                synchronized (openChannelCallbackList) {

                    for (OpCallback wifiConnectOpCallback : openChannelCallbackList) {
                        if (wifiConnectOpCallback != null) {
                            wifiConnectOpCallback.onSuccess(channelType);
                        } else {
                            LinkLogger.w(TAG, "dispatchWifiConnectSuccess opCallback=null");
                        }
                    }
                    openChannelCallbackList.clear();
                }
            }
        });


    }
    /**
     * Same flow as the success dispatch, but every callback is told the channel type
     * ChannelType.File.
     */
    public void dispatchWifiConnectFail(final ErrorCode errorCode){
        ExecutorCache.getInstance().getCallbackExecutor().submit(new Runnable() {
            @Override
            public void run() {

                synchronized (openChannelCallbackList) {

                    for (OpCallback wifiConnectOpCallback : openChannelCallbackList) {
                        if (wifiConnectOpCallback != null) {
                            wifiConnectOpCallback.onFail(errorCode,ChannelType.File);
                        } else {
                            LinkLogger.w(TAG, "dispatchWifiConnectFail opCallback=null");
                        }
                    }
                    openChannelCallbackList.clear();
                }
            }
        });
    }

    /**
     * Forwards to linkCallback with the action that caused the connection, or logs if no callback
     * is registered.
     */
    public void setConnectSuccess(IDevice connect, final ConnAction connAction){
        if(linkCallback!=null){
            linkCallback.onDeviceConnected(connect,connAction);

        }else{
            LinkLogger.e(TAG, "setConnectSuccess linkCallback = null!!!");
        }
    }

    /**
     * Delegates to localDeviceManager; the service-disconnect listener set in the constructor
     * calls this.
     */
    public void onLocalDisconnect(ErrorCode errorCode){
        localDeviceManager.onLocalDisconnect(errorCode);
    }

    /**
     * Rebuilds the ProcessFile from the sender's JSON and lets FileManager write the stream. A
     * parse or write failure is only logged, and nothing is sent back to the sender from here.
     */
    public void saveFile(InputStream inputStream,String textParams){

        try{
            ProcessFile processFile = ProcessFile.parseJson(textParams);
            LinkLogger.i(TAG, "onFileReceived parseJson:" + processFile);
            FileManager.getInstance().writeFile(processFile, inputStream);

        }catch (Exception e){
           LinkLogger.e(TAG, "onFileReceived:", e);
        }
    }
}
