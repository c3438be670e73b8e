package com.vivo.vcodeimpl.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Stand-in for the tracker SDK's mode-2 encryption, done by the phone's security service (the
 * maker's usage tracker and phone, whose code can't be had): init() makes the key; each result is
 * the IV followed by the AES-GCM bytes (Base64 text for strings). Before init, and on failure,
 * results are null.
 */
public final class MaoDunSecUtils {
    private static volatile SecretKey key;

    private MaoDunSecUtils() {
    }

    public static synchronized void init() {
        if (key == null) {
            key = SecUtils.newKey();
        }
    }

    public static String encryptData(String original) {
        byte[] value = original == null ? null : encryptData(original.getBytes(StandardCharsets.UTF_8), null);
        return value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP);
    }

    public static byte[] encryptData(byte[] origin, String uuid) {
        if (key == null || origin == null) {
            return null;
        }
        try {
            byte[] iv = SecUtils.newIv();
            byte[] data = SecUtils.crypt(Cipher.ENCRYPT_MODE, key, iv, origin, uuid);
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static String decryptData(String encrypted) {
        if (key == null || encrypted == null) {
            return null;
        }
        try {
            byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] data = SecUtils.crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, 12),
                    Arrays.copyOfRange(all, 12, all.length), null);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
