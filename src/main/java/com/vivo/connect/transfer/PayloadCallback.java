package com.vivo.connect.transfer;

import java.io.InputStream;

/**
 * Data arriving on an accepted connection, and the progress of payloads sent or received on it.
 */
public interface PayloadCallback {

    void onPayloadReceived(String deviceId, Payload payload);

    void onPayloadTransferUpdate(String deviceId, PayloadTransferUpdate update);

    /**
     * A file or stream payload; the listener owns and closes the stream.
     */
    void onFileReceived(String deviceId, Payload payload, InputStream inputStream);
}
