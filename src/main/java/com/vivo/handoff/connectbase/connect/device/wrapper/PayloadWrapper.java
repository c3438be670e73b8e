/*
 * Bundles a transfer payload with the client, peer device id and service id needed to cancel its
 * transmission. cancelSend asks the client to stop sending this payload and logs both the request
 * and its asynchronous outcome. All diagnostic output goes through Logger.error under one tag,
 * whatever the severity.
 */
package com.vivo.handoff.connectbase.connect.device.wrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.connect.ConnectClient;
import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.connect.transfer.Payload;

import app.log.Logger;

public class PayloadWrapper {

    @NonNull
    public final Payload payload;
    @Nullable
    public final ConnectClient connectClient;
    public final String serviceId;
    public final String deviceId;

    /**
     * The peerId argument is stored as deviceId, and it comes before serviceId in the argument
     * order.
     */
    public PayloadWrapper(@NonNull Payload payload, @Nullable ConnectClient connectClient, String peerId, String serviceId) {
        this.payload = payload;
        this.connectClient = connectClient;
        this.serviceId = serviceId;
        this.deviceId = peerId;
    }

    private void log(String format, Object... args) {
        Logger.error("PayloadWrapper_IoControl", String.format(format, args));
    }

    public void cancelSend() {
        log("cancelSend-> ConnectClient.cancelTransmit connectClient:%s dd:%s serviceId:%s payloadId:%s", connectClient, deviceId, serviceId, payload.getId());
        // With no client, cancellation is skipped after the log line and nothing is thrown.
        if (connectClient != null) {
            // cancelTransmit returns a task whose listeners only log, so cancelSend returns before
            // the outcome is known and callers never learn whether it worked.
            connectClient.cancelTransmit(deviceId, serviceId, payload.getId())
                    .addOnSuccessListener((OnSuccessListener) aVoid -> log("cancelSend-> ConnectClient.cancelTransmit connectClient:%s dd:%s serviceId:%s payloadId:%s success", connectClient, deviceId, serviceId, payload.getId()))
                    .addOnFailureListener((OnFailureListener) e -> log("cancelSend-> ConnectClient.cancelTransmit connectClient:%s dd:%s serviceId:%s payloadId:%s failed e:%s", connectClient, deviceId, serviceId, payload.getId(), e.getMessage()));
        }
    }

    public long getPayloadId() {
        return payload.getId();
    }

    @Override
    public String toString() {
        // Only the payload id is shown, not the client, device or service.
        return "PayloadWrapper{" +
                "mPayload.getId=" + payload.getId() +
                '}';
    }

}
