/*
 * Pulls the sender's app id out of a payload's or transfer update's extras through
 * ConnectBaseDataPackage. When the extras are missing or unreadable the result is null, not an
 * exception.
 */
package com.vivo.handoff.connectbase.tools;

import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadTransferUpdate;
import com.vivo.handoff.connectbase.connect.device.ble.entity.ConnectBaseDataPackage;

/**
 * Reads the app id from a payload's extras.
 */
public final class ConnectBaseTools {

    public static String getAppIdFromPayLoad(Payload payload) {
        return new ConnectBaseDataPackage(payload).getExtraPackage().getAppId();
    }

    public static String getAppIdFromPayloadUpdate(PayloadTransferUpdate update) {
        return new ConnectBaseDataPackage(update).getExtraPackage().getAppId();
    }
}
