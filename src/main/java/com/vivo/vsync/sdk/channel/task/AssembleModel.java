package com.vivo.vsync.sdk.channel.task;

import com.vivo.vsync.sdk.channel.ProcessFile;
import com.vivo.vsync.sdk.data.IParcelData;

import java.util.List;

/**
 * What AssembleSendTask tells the receiver of a message with files: the message itself (its type,
 * action, seqId, code, string and packed sub data) and the files that follow. isEnd marks a message with no
 * files, complete as it is.
 */
public class AssembleModel implements IParcelData {
    public String className;
    public String reflexKey;
    public int code;
    public String seqId;
    public String stringData;
    public String taskId;
    public String data;
    public int type;
    public String action;
    public List<ProcessFile> taskProcessFiles;
    public boolean isEnd;

    @Override
    public String getObjectName() {
        return getClass().getName();
    }
}
