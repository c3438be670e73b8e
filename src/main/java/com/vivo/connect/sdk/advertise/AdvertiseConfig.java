/*
 * Holds the settings for one advertising request: a name, a payload string, an options object, a
 * package name and a mode, handed to the base configuration together with fixed values for its
 * other parameters.
 */
package com.vivo.connect.sdk.advertise;

import com.vivo.aiengine.find.device.sdk.config.BaseConfig;
import com.vivo.connect.discovery.AdvertiseOptions;

public class AdvertiseConfig extends BaseConfig {
    public static final int MODE_DEFAULT = 1;
    public int mode;
    public String advertiseName;
    public String payload;
    public AdvertiseOptions options;

    /**
     * Shorter form that passes 0 as the mode.
     */
    public AdvertiseConfig(String advertiseName, String payload, AdvertiseOptions options, String pkg) {
        this(advertiseName, payload, options, pkg, 0);
    }

    public AdvertiseConfig(String advertiseName, String payload, AdvertiseOptions options, String pkg, int mode) {
        // These base settings are the same fixed values for every instance; only pkg varies
        // between configs.
        super(true, true, pkg, true, -80, 1L);
        this.advertiseName = advertiseName;
        this.payload = payload;
        this.options = options;
        this.pkg = pkg;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public String getAdvertiseName() {
        return advertiseName;
    }

    public AdvertiseOptions getOptions() {
        return options;
    }

    public String getPayload() {
        return payload;
    }
}
