package com.vivo.vsync.sdk.channel;

import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.data.IMessageSendListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One message as it travels the link. packData writes the fields below in order (ints as four
 * bytes, each string as its UTF-8 length, -1 for null, then its bytes); unpackData reads them back.
 * The send listener stays local.
 */
public class ProcessData {
    private static final String TAG = "ProcessData";

    /**
     * Message.TYPE_*, or 10 for the function code.
     */
    public int type;
    public int code;
    public String seqId;
    public String action;
    public String dataParams;
    /**
     * The sending device and service.
     */
    public String originDeviceId;
    public String originServiceId;
    /**
     * The sub data's class name and its packed form.
     */
    public String className;
    public String subData;
    public IMessageSendListener messageSendListener;

    public byte[] packData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(type);
            out.writeInt(code);
            for (String value : new String[]{seqId, action, dataParams, originDeviceId,
                    originServiceId, className, subData}) {
                writeString(out, value);
            }
        } catch (IOException e) {
            LinkLogger.e(TAG, "packData", e);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns false when the bytes end early; the fields read so far stay set.
     */
    public boolean unpackData(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            type = in.readInt();
            code = in.readInt();
            seqId = readString(in);
            action = readString(in);
            dataParams = readString(in);
            originDeviceId = readString(in);
            originServiceId = readString(in);
            className = readString(in);
            subData = readString(in);
            return true;
        } catch (IOException e) {
            LinkLogger.e(TAG, "unpackData", e);
            return false;
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        if (length > in.available()) {
            throw new IOException("string length " + length + " past the end");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "ProcessData{type=" + type + ", code=" + code + ", seqId='" + seqId
                + "', action='" + action + "', origin=" + originDeviceId + ", className="
                + className + "}";
    }
}
