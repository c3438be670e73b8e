/*
 * Represents one remote device of the connection layer, identified by deviceId for equality and
 * hashing. Connecting and disconnecting are handed to an IDataHandler, which must be set first.
 * Connection state is volatile and is changed mainly through updateConnState, which notifies
 * DeviceLinkManager only when the state really changes.
 */
package com.vivo.vsync.sdk.device;

import android.content.Context;

import com.vivo.handoff.appsdk.h.StringBufferHelper;
import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;

import java.util.Objects;

public class ConnBaseDevice implements IDevice {

    private static final String TAG = "ConnBaseDevice";
    private String name;
    private String deviceId;
    private String baseServiceId;
    /**
     * Volatile so getConnState sees writes from connSync and from callback threads;
     * compare-and-set changes go through stateLock in updateConnState.
     */
    private volatile ConnState connState = ConnState.DISCONNECTED;
    private final Object stateLock = new Object();
    private DeviceType deviceType;
    private IDataHandler dataHandler;
    private int functionCode;
    private VConnectionInfo connectInfo;

    public ConnBaseDevice(String deviceId, String baseServiceId) {
        this.name = name;
        this.deviceId = deviceId;
        this.baseServiceId = baseServiceId;
    }

    /**
     * Log prefix made of the hash code, which depends only on deviceId, and the device id.
     */
    private String getDeviceDesc(){
        return hashCode() + "," + getDeviceId() + ":";
    }

    public ConnBaseDevice() {
    }

    @Override
    public synchronized ErrorCode connSync(String extraInfo) {
        if(dataHandler == null){
            LinkLogger.e(TAG, "connAsync dataHandler == null");
            return ErrorCode.DEVICE_NOT_INIT;
        }
        if(connState == ConnState.CONNECTED){
            LinkLogger.e(TAG, "connAsync connState is CONNECTED ");
            return ErrorCode.SUCCESS;
        }
        if(connState == ConnState.CONNECTING){
            LinkLogger.e(TAG, "connAsync connState is CONNECTING");
            return ErrorCode.SUCCESS;
        }

        // Set before the blocking call so concurrent readers see CONNECTING; it is written
        // directly, without stateLock or a notification.
        connState = ConnState.CONNECTING;
        // The handler may return CONNECTED before its connect callback has reported it, so a
        // connect goes through updateConnState and is notified once, whichever comes first. Any
        // other returned state is stored directly, with no notification.
        ConnState result = dataHandler.connectSync(this, extraInfo);
        if (result == ConnState.CONNECTED) {
            updateConnState(result, ErrorCode.SUCCESS, ConnAction.DO_CONNECT_SUCCESS);
        } else {
            connState = result;
        }
        return ErrorCode.SUCCESS;
    }

    @Override
    public void disconnect() {
        if(dataHandler != null){
            dataHandler.disconnectDevice(this);
        }else{
            LinkLogger.e(TAG, "disconnect dataHandler = null");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnBaseDevice that = (ConnBaseDevice) o;
        return deviceId.equals(that.deviceId);
    }

    @Override
    public String getBaseServiceId() {
        return baseServiceId;
    }

    @Override
    public ConnState getConnState() {
        return connState;
    }

    @Override
    public VConnectionInfo getConnectInfo() {
        return connectInfo;
    }

    /**
     * Read from the DeviceLinkManager singleton on each call.
     */
    public Context getContext() {
        return DeviceLinkManager.getInstance().getContext();
    }

    @Override
    public IDataHandler getDataHandler() {
        return dataHandler;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceName() {
        return name;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public FrameType getFrameType() {
        // Every instance reports CONN_BASE.
        return FrameType.CONN_BASE;
    }

    @Override
    public int getFunctionCode() {
        return functionCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId);
    }

    public void setBaseServiceId(String baseServiceId) {
        this.baseServiceId = baseServiceId;
    }

    @Override
    public void setConnectInfo(VConnectionInfo connectInfo) {
        this.connectInfo = connectInfo;
    }

    @Override
    public void setDataHandler(IDataHandler dataHandler) {
        LinkLogger.i(TAG, "setDataHandler:" + dataHandler);
        this.dataHandler = dataHandler;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public void setFunctionCode(int functionCode) {
        LinkLogger.i(TAG,  "setFunctionCode:" + functionCode);
        this.functionCode = functionCode;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(TAG).append(":");
        sb.append("name").append(":");
        StringBufferHelper.appendField(sb, name, "||", "deviceId", ":");
        StringBufferHelper.appendField(sb, deviceId, "||", "baseServiceId", ":");
        StringBufferHelper.appendField(sb, baseServiceId, "||", "connState", ":");
        sb.append(connState);
        sb.append("||");
        sb.append("deviceType").append(":").append(deviceType);
        sb.append("||");
        return sb.toString();
    }

    @Override
    public void updateConnState(ConnState connState, ErrorCode errorCode, ConnAction connAction) {
        LinkLogger.i(TAG, getDeviceDesc() + connState );
        boolean changed;
        synchronized (stateLock) {
            changed = this.connState != connState;
            if (changed) {
                this.connState = connState;
            }
        }
        if(changed) {
            DeviceLinkManager.getInstance().onDeviceStateChange(this, errorCode, connAction);
        }
    }
}
