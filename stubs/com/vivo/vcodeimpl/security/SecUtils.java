package com.vivo.vcodeimpl.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import app.crypto.EncryptedData;

/**
 * Stand-in for the tracker SDK's payload encryption, mode 1 (the maker's usage tracker, whose code
 * can't be had): AES-GCM with a key made for the process and a fresh 12-byte IV per call; a
 * request's uuid is bound to its bytes as associated data. Returns null on failure.
 */
public final class SecUtils {
    private static final SecretKey KEY = newKey();
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecUtils() {
    }

    static SecretKey newKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] crypt(int mode, SecretKey key, byte[] iv, byte[] data, String uuid) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        if (uuid != null) {
            cipher.updateAAD(uuid.getBytes(StandardCharsets.UTF_8));
        }
        return cipher.doFinal(data);
    }

    static byte[] newIv() {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        return iv;
    }

    public static EncryptedData encryptData(String original) {
        return original == null ? null : encryptData(original.getBytes(StandardCharsets.UTF_8), null);
    }

    public static EncryptedData encryptData(byte[] origin, String uuid) {
        if (origin == null) {
            return null;
        }
        try {
            byte[] iv = newIv();
            return new EncryptedData(crypt(Cipher.ENCRYPT_MODE, KEY, iv, origin, uuid), iv);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static String decryptData(EncryptedData data) {
        if (data == null || data.getData() == null || data.getIv() == null) {
            return null;
        }
        try {
            return new String(crypt(Cipher.DECRYPT_MODE, KEY, data.getIv(), data.getData(), null),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
