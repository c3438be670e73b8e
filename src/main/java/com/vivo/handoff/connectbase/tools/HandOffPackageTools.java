/*
 * Builds outgoing Payload objects from a byte array, a file or an input stream. Each builder fills
 * a ConnectBaseDataPackage.ExtraPackage with the device id, app id and caller's custom string. It
 * serializes that package with the shared GsonUtil.gson instance and stores the JSON as the
 * payload's extra info. The three methods differ only in how the Payload itself is created.
 */
package com.vivo.handoff.connectbase.tools;

import androidx.annotation.NonNull;

import com.vivo.connect.transfer.DataAmount;
import com.vivo.connect.transfer.Payload;
import com.vivo.handoff.connectbase.connect.device.ble.entity.ConnectBaseDataPackage;
import com.vivo.handoff.util.GsonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * desc  :连接基础SDK-打包数据任务
 */
public final class HandOffPackageTools {

    /**
     * 打包发送的Bytes类型数据
     *
     * @param bytes           需要传输的Bytes
     * @param dataType        类型{@link DataAmount}
     * @param custom          用户想要传入的额外自定义字符串，会以透传的方式原封不动的接受到
     * @return Payload
     */
    public static Payload packageAppSendBytes(@NonNull String deviceId,@NonNull String appId, @NonNull byte[] bytes, @DataAmount int dataType, String custom) {
        // The payload is created first and the extra info is attached afterwards, so the returned
        // object always carries the JSON built below.
        Payload payload = Payload.fromBytes(bytes);
        ConnectBaseDataPackage.ExtraPackage connectBaseExtraPackage = new ConnectBaseDataPackage.ExtraPackage();

        connectBaseExtraPackage.setDeviceId(deviceId);
        connectBaseExtraPackage.setAppId(appId);
        connectBaseExtraPackage.setCustomExtraJson(custom);
       // The JSON string is the only route by which device id, app id and the custom string travel
       // with the bytes; a null custom is passed to the setter unchanged.
       String json=  GsonUtil.gson.toJson(connectBaseExtraPackage);

       payload.setExtraInfo(json);
        return payload;
    }

    /**
     * 打包发送的File类型数据
     *
     * @param file            需要传输的File
     * @param size            需要传输的文件的大小
     * @param dataType        类型{@link DataAmount}
     * @param custom          用户想要传入的额外自定义字符串，会以透传的方式原封不动的接受到
     * @return Payload
     */
    public static Payload packageAppSendFile(@NonNull String deviceId,@NonNull String appId, @NonNull File file, long size, @DataAmount int dataType, String custom) throws FileNotFoundException {
        // A negative size is clamped to zero before Payload.fromFile: -1 becomes 0, while 2048
        // stays 2048. A FileNotFoundException from fromFile propagates to the caller before any
        // extra info is built.
        size = Math.max(size, 0L);
        Payload payload = Payload.fromFile(file, size);
        ConnectBaseDataPackage.ExtraPackage connectBaseExtraPackage = new ConnectBaseDataPackage.ExtraPackage();

        connectBaseExtraPackage.setDeviceId(deviceId);
        connectBaseExtraPackage.setAppId(appId);
        connectBaseExtraPackage.setCustomExtraJson(custom);
        String json=  GsonUtil.gson.toJson(connectBaseExtraPackage);

        payload.setExtraInfo(json);
        return payload;
    }

    /**
     * 打包发送的Stream类型数据
     *
     * @param inputStream     需要传输的InputStream
     * @param fileName        传输文件的文件名
     * @param size            需要传输的文件的大小
     * @param dataType        类型{@link DataAmount}
     * @param custom          用户想要传入的额外自定义字符串，会以透传的方式原封不动的接受到
     * @return Payload
     */
    public static Payload packageAppSendStream(@NonNull String deviceId,@NonNull String appId, @NonNull InputStream inputStream, String fileName, long size, @DataAmount int dataType, String custom) {
        // Unlike the file variant, size is not clamped here and reaches Payload.fromStream exactly
        // as given.
        Payload payload = Payload.fromStream(inputStream, fileName, size);
        ConnectBaseDataPackage.ExtraPackage connectBaseExtraPackage = new ConnectBaseDataPackage.ExtraPackage();
        connectBaseExtraPackage.setDeviceId(deviceId);
        connectBaseExtraPackage.setAppId(appId);
        connectBaseExtraPackage.setCustomExtraJson(custom);
        // Same serialization as the other builders, so receivers can decode the extra info
        // identically whatever the payload kind.
        String json=  GsonUtil.gson.toJson(connectBaseExtraPackage);
        payload.setExtraInfo(json);
        return payload;
    }

}
