/*
 * Converts Parcelables to and from byte arrays and writes a length-prefixed form for byte arrays
 * and strings. In that form an int prefix of -1 means null and 0 means empty. Any other prefix is
 * the byte count, followed by the bytes through writeByteArray. Readers and writers must be
 * paired: readString undoes writeString and readBytes undoes writeBytes.
 */
package com.vivo.handoff.util;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.vivo.handoff.service.aidl.MsgBeanBytes;

import app.errlog.AppLogger;

public class ParcelUtil {
    private static final String TAG = "ParcelUtil";

    public static byte[] pack(Parcelable parcelable) {
        // Parcel.obtain takes a pooled parcel, which must be recycled once its contents have been
        // marshalled.
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    public static byte[] readBytes(Parcel parcel) {
        int len = parcel.readInt();

        // A prefix of -1 (written for null) yields null, and 0 yields an empty array without
        // reading further.
        if (len < 0) return null;

        if (len == 0) return new byte[]{};

        // Rejects a length larger than the remaining data, e.g. a prefix of 500 with 40 bytes
        // left, before allocating the array.
        checkLength(parcel, len);
        byte[] bytes = new byte[len];
        // readByteArray reads the array's own length, written by writeByteArray, and requires it
        // to match the allocated size.
        parcel.readByteArray(bytes);
        return bytes;
    }

    public static String readString(Parcel parcel) {
        int len = parcel.readInt();

        if (len < 0) return null;

        if (len == 0) return "";

        checkLength(parcel, len);
        byte[] bytes = new byte[len];
        parcel.readByteArray(bytes);
        // Decodes with the platform default charset, matching getBytes in writeString.
        return new String(bytes);
    }

    private static void checkLength(Parcel parcel, int len) {
        if (len > parcel.dataAvail()) {
            throw new BadParcelableException("length " + len + " exceeds available " + parcel.dataAvail());
        }
    }

    public static <T> T unpack(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before the
            // creator reads.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Any failure yields null. A null data array leaves len at -1 in the log message, so that case
     * stands apart from a decode failure.
     */
    public static MsgBeanBytes unpackMsg(byte[] data) {
        int len = -1;
        try {
            len = data.length;
            return ParcelUtil.unpack(data, MsgBeanBytes.CREATOR);
        } catch (Exception e) {
            AppLogger.debugThrowable(TAG, "unpackMsg exception, len:" + len, e);
            return null;
        }
    }

    public static void writeBytes(Parcel parcel, byte[] bytes) {
        if (bytes == null) {
            parcel.writeInt(-1);
            return;
        }

        if (bytes.length == 0) {
            parcel.writeInt(0);
            return;
        }

        parcel.writeInt(bytes.length);
        parcel.writeByteArray(bytes);
    }

    public static void writeString(Parcel parcel, String str) {
        if (str == null) {
            parcel.writeInt(-1);
            return;
        }

        if (str.equals("")) {
            parcel.writeInt(0);
            return;
        }

        // The prefix counts encoded bytes, not characters: "é" gives 2 bytes under UTF-8, so the
        // prefix is 2.
        byte[] bytes = str.getBytes();
        parcel.writeInt(bytes.length);
        parcel.writeByteArray(bytes);
    }
}
