package com.vivo.vsync.sdk.device;

import com.vivo.vsync.sdk.Config;
import com.vivo.vsync.sdk.ErrorCode;

/**
 * The scanning, connecting side of the link.
 */
public interface IClientProxy extends IDataHandler {
    void init(Config config);

    void cancelScan(String serviceId);

    ErrorCode startScan(String serviceId);
}
