/*
 * Computes a 16-bit CRC bit by bit over a byte range and returns it as a long between 0 and
 * 0xFFFF.
 */
package com.vivo.vsync.sdk.util;

/**
 * CRC-16/XMODEM (polynomial 0x1021, start 0, no reflection, no final xor).
 */
public class UtilCrc {

    public static long crc16ccitt_XModel(byte[] bytes) {
        return crc16ccitt_XModel(bytes, 0, bytes.length);
    }

    public static long crc16ccitt_XModel(byte[] bytes, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Masking once per byte is enough, since eight shifts leave at most 24 bits and only
            // bit 15 is tested; for example, byte 0x01 gives 0x1021.
            crc &= 0xffff;
        }
        return crc;
    }
}
