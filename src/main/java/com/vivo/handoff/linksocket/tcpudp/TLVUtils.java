package com.vivo.handoff.linksocket.tcpudp;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a type-length-value frame: a little-endian int32 type, a little-endian int32 length, then
 * that many bytes of value (the layout WlanDataIoControlImpl.packHeader writes).
 */
public final class TLVUtils {

    /**
     * Null when the frame is shorter than its header or than the length it states.
     */
    @Nullable
    public static TLVSection getTVLSection(byte[] bytes) {
        if (bytes == null || bytes.length < 8) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int type = buffer.getInt();
        int length = buffer.getInt();
        if (length < 0 || length > buffer.remaining()) {
            return null;
        }
        byte[] value = new byte[length];
        buffer.get(value);
        return new TLVSection(type, length, value);
    }

    public static final class TLVSection {
        public final int type;
        public final int length;
        public final byte[] valueBytes;

        public TLVSection(int type, int length, byte[] valueBytes) {
            this.type = type;
            this.length = length;
            this.valueBytes = valueBytes;
        }
    }
}
