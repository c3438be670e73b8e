package com.vivo.vsync.sdk.channel.protocol;

import com.vivo.vsync.sdk.util.UtilCrc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits one packed message into pieces that each fit a payload, and holds the data that
 * ProtocolAssembler joins back. A piece is: magic (2 bytes), index (4), count (4), chunk length
 * (4), the chunk, then the CRC-16/XMODEM of everything before it (2), big-endian.
 */
public class PieceData {
    static final short MAGIC = 0x5653;
    static final int HEAD_SIZE = 14;
    static final int CRC_SIZE = 2;

    public byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @param pieceSize the largest piece, head and CRC included
     */
    public List<byte[]> getByteList(int pieceSize) {
        int chunkSize = pieceSize - HEAD_SIZE - CRC_SIZE;
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("piece size " + pieceSize + " too small");
        }
        int count = Math.max(1, (data.length + chunkSize - 1) / chunkSize);
        List<byte[]> pieces = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int offset = index * chunkSize;
            int length = Math.min(chunkSize, data.length - offset);
            ByteBuffer piece = ByteBuffer.allocate(HEAD_SIZE + length + CRC_SIZE);
            piece.putShort(MAGIC).putInt(index).putInt(count).putInt(length);
            piece.put(data, offset, length);
            piece.putShort((short) UtilCrc.crc16ccitt_XModel(piece.array(), 0, HEAD_SIZE + length));
            pieces.add(piece.array());
        }
        return pieces;
    }
}
