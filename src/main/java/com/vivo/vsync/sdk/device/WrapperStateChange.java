/*
 * Bundles a device with the error code and connection action of its state change as parcel data;
 * all three fields are final and set once in the constructor.
 */
package com.vivo.vsync.sdk.device;

import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.data.IParcelData;

/**
 * Sub data of the ACTION_DEVICE_DYNAMIC notification: the device whose state changed, why, and
 * through which action.
 */
public class WrapperStateChange implements IParcelData {
    private final IDevice device;
    private final ErrorCode errorCode;
    private final ConnAction connAction;

    public WrapperStateChange(IDevice device, ErrorCode errorCode, ConnAction connAction) {
        this.device = device;
        this.errorCode = errorCode;
        this.connAction = connAction;
    }

    /**
     * Only the device has a getter; the error code and action leave this class only through
     * toString.
     */
    public IDevice getDevice() {
        return device;
    }

    @Override
    public String getObjectName() {
        return getClass().getName();
    }

    @Override
    public String toString() {
        return "WrapperStateChange{device=" + device + ", errorCode=" + errorCode + ", " + connAction + "}";
    }
}
