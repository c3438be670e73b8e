/*
 * Turns a payload's or transfer update's extra-info JSON into an ExtraPackage; both public
 * constructors feed one private one. A parse error is printed, and like a null or empty string,
 * which Gson turns into null, it ends in an empty ExtraPackage whose fields are null. So
 * getExtraPackage never returns null.
 */
package com.vivo.handoff.connectbase.connect.device.ble.entity;

import com.google.gson.JsonParseException;
import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadTransferUpdate;
import com.vivo.handoff.util.GsonUtil;

/**
 * Reads the extras a payload carries (written by HandOffPackageTools as JSON). Missing or
 * unreadable extras give an empty package.
 */
public final class ConnectBaseDataPackage {
    public final ExtraPackage extraPackage;

    public ConnectBaseDataPackage(Payload payload) {
        this(payload.getExtraInfo());
    }

    public ConnectBaseDataPackage(PayloadTransferUpdate update) {
        this(update.getExtraInfo());
    }

    private ConnectBaseDataPackage(String extraInfo) {
        ExtraPackage parsed = null;
        try {
            // Only JsonParseException is caught. Gson's JsonSyntaxException is a subclass of it,
            // so malformed JSON also ends up in this handler.
            parsed = GsonUtil.gson.fromJson(extraInfo, ExtraPackage.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        extraPackage = parsed != null ? parsed : new ExtraPackage();
    }

    public ExtraPackage getExtraPackage() {
        return extraPackage;
    }

    /**
     * The device the payload is for, the sending app's id and the sender's own string.
     */
    public static class ExtraPackage {
        public String deviceId;
        public String appId;
        /**
         * Kept as a raw string; nothing here parses it further.
         */
        public String customExtraJson;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getCustomExtraJson() {
            return customExtraJson;
        }

        public void setCustomExtraJson(String customExtraJson) {
            this.customExtraJson = customExtraJson;
        }
    }
}
