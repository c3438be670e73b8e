/*
 * Pieces are kept per device id, so two services on one device share a single message in progress.
 * A piece with index 0 always starts a new message and discards any unfinished one. All state
 * changes happen under the lock on pendings. The callback is called outside that lock, once per
 * completed message.
 */
package com.vivo.vsync.sdk.channel.protocol;

import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.util.UtilCrc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Joins the pieces written by PieceData back into whole messages, one message in progress per
 * remote device. A piece with a bad head or CRC, or out of order, drops that remote's message.
 */
public class ProtocolAssembler {
    private static final String TAG = "ProtocolAssembler";

    public interface Callback {
        void onReceiveData(RemoteInfo remoteInfo, PieceData pieceData);
    }

    /**
     * count comes from piece 0, next is the index expected after it, and bytes holds the chunks
     * joined so far.
     */
    private static class Pending {
        int count;
        int next;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private final Map<String, Pending> pendings = new HashMap<>();
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void readData(RemoteInfo remoteInfo, byte[] piece) {
        PieceData whole;
        synchronized (pendings) {
            String key = remoteInfo.getDeviceId();
            // Anything shorter than the 16 bytes of head and CRC is rejected and ends the device's
            // message in progress.
            if (piece == null || piece.length < PieceData.HEAD_SIZE + PieceData.CRC_SIZE) {
                LinkLogger.e(TAG, "readData piece too short from " + key);
                pendings.remove(key);
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(piece);
            short magic = buffer.getShort();
            int index = buffer.getInt();
            int count = buffer.getInt();
            int length = buffer.getInt();
            // length must equal exactly the bytes between head and CRC; for example, a 100-byte
            // piece must say 84. The index must also lie in 0 to count minus 1.
            if (magic != PieceData.MAGIC || length != piece.length - PieceData.HEAD_SIZE - PieceData.CRC_SIZE
                    || index < 0 || index >= count) {
                LinkLogger.e(TAG, "readData bad head from " + key);
                pendings.remove(key);
                return;
            }
            // getShort sign-extends, so the value is masked to its unsigned form; 0xFFFF reads as
            // 65535 rather than -1.
            int crc = buffer.getShort(PieceData.HEAD_SIZE + length) & 0xffff;
            if (crc != UtilCrc.crc16ccitt_XModel(piece, 0, PieceData.HEAD_SIZE + length)) {
                LinkLogger.e(TAG, "readData bad crc from " + key + " piece " + index);
                pendings.remove(key);
                return;
            }
            Pending pending = pendings.get(key);
            // A new message is set up even if one from this device was still unfinished.
            if (index == 0) {
                pending = new Pending();
                pending.count = count;
                pendings.put(key, pending);
            } else if (pending == null || pending.next != index || pending.count != count) {
                LinkLogger.e(TAG, "readData piece " + index + " out of order from " + key);
                pendings.remove(key);
                return;
            }
            pending.bytes.write(piece, PieceData.HEAD_SIZE, length);
            pending.next++;
            // With a count of 3, next reaches 3 after piece 2, and the message is complete.
            if (pending.next < count) {
                return;
            }
            // The entry is removed under the lock, so the next piece 0 from this device starts
            // fresh.
            pendings.remove(key);
            whole = new PieceData();
            whole.setData(pending.bytes.toByteArray());
        }
        // Calling outside the lock keeps a slow callback from holding up pieces from other
        // devices; without a callback the joined message is discarded.
        if (callback != null) {
            callback.onReceiveData(remoteInfo, whole);
        }
    }

    /**
     * This drops every partial message from every device.
     */
    public void reset() {
        synchronized (pendings) {
            pendings.clear();
        }
    }
}
