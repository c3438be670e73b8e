package com.vivo.vsync.sdk.channel.task.message;

import com.vivo.vsync.sdk.data.IParcelData;

/**
 * A file-transfer message about the file taskId: its receiver is ready.
 */
public class FtSetupRequest implements IParcelData {
    public String taskId;

    @Override
    public String getObjectName() {
        return getClass().getName();
    }
}
