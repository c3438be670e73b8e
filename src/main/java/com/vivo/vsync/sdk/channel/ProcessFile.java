/*
 * Describes one file in a transfer. The PackField fields are numbered for packing, while
 * localPath, file, inputStream and the transfer listener are plain fields without that annotation.
 * getJsonString and parseJson carry only seqId, taskId and the name as JSON, with the name under
 * the key "originPath". parseJson gets its instance from the FileManager singleton by taskId
 * instead of constructing one.
 */
package com.vivo.vsync.sdk.channel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vivo.vsync.sdk.channel.annotation.PackField;
import com.vivo.vsync.sdk.channel.task.FileManager;
import com.vivo.vsync.sdk.channel.task.OnFileTransferListener;
import com.vivo.vsync.sdk.data.IParcelData;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
 * File to process.
 */
public class ProcessFile implements IParcelData {
    public @PackField(order = 100)
    String seqId;

    public @PackField(order = 200)
    String baseTaskId;

    public @PackField(order = 300)
    int mediumType;

    public @PackField(order = 400)
    String taskId;

    public @PackField(order = 500)
    String name;

    public @PackField(order = 600)
    String checkValue;


    public @PackField(order = 700)
    long fileSize;

    public String localPath;
    public File file;
    public InputStream inputStream;
    public OnFileTransferListener onFileTransferListener;

    /**
     * Example: seqId "s1", taskId "t1" and name "a.jpg" give a map with the keys seqId, taskId and
     * originPath. A HashMap sets no fixed key order in the output.
     */
    public static String getJsonString(ProcessFile processFile) {
        Gson gson = new Gson();
        HashMap<Object, Object> map = new HashMap<>();
        map.put("seqId", processFile.seqId);
        map.put("taskId", processFile.taskId);
        map.put("originPath", processFile.name);
        String jsonString = gson.toJson(map);
        return jsonString;
    }


    public static ProcessFile parseJson(String json) {
        JsonParser parser = new JsonParser();
        JsonObject resultfile = parser.parse(json).getAsJsonObject();
        // taskId is read first because FileManager needs it to create the instance. A missing key
        // makes get return null, so getAsString throws.
        String taskId = resultfile.get("taskId").getAsString();
        FileManager fileManager = FileManager.getInstance();
        ProcessFile processFile = fileManager.createProcessFile(taskId);
        processFile.seqId = resultfile.get("seqId").getAsString();
        processFile.name = resultfile.get("originPath").getAsString();
        return processFile;
    }

    @Override
    public String getObjectName() {
        return getClass().getName();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProcessFile{");
        // hashCode tells apart instances whose fields match.
        sb.append("hash=").append(hashCode());
        sb.append(", seqId=").append(seqId);
        sb.append(", baseTaskId=").append(baseTaskId);
        sb.append(", taskId=").append(taskId);
        sb.append(", name='").append(name).append('\'');
        sb.append(", localPath='").append(localPath).append('\'');
        sb.append(", fileSize='").append(fileSize).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
