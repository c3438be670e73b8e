package app.crypto;

import java.nio.charset.StandardCharsets;

/** Encrypted bytes and the IV they were made with (none for text the security service made). */
public class EncryptedData {
    private final byte[] data;
    private final byte[] iv;

    public EncryptedData(String data) {
        this(data.getBytes(StandardCharsets.UTF_8), null);
    }

    public EncryptedData(byte[] data, byte[] iv) {
        this.data = data;
        this.iv = iv;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getIv() {
        return iv;
    }
}
