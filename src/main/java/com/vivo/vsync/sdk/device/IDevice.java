/*
 * Declares one remote device as the rest of the link sees it: its identity, type, frame type and
 * function code, its connection info, data handler and connection state, with a synchronous
 * connect that reports through an ErrorCode and a disconnect.
 */
package com.vivo.vsync.sdk.device;

import com.vivo.vsync.sdk.ErrorCode;

/**
 * A remote device of the link.
 */
public interface IDevice {
    ErrorCode connSync(String extraInfo);

    void disconnect();

    String getBaseServiceId();

    ConnState getConnState();

    VConnectionInfo getConnectInfo();

    IDataHandler getDataHandler();

    String getDeviceId();

    String getDeviceName();

    DeviceType getDeviceType();

    FrameType getFrameType();

    int getFunctionCode();

    void setConnectInfo(VConnectionInfo connectInfo);

    void setDataHandler(IDataHandler dataHandler);

    void setDeviceType(DeviceType deviceType);

    void setFunctionCode(int functionCode);

    void setName(String name);

    void updateConnState(ConnState connState, ErrorCode errorCode, ConnAction connAction);
}
