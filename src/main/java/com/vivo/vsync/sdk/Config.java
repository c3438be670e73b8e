/*
 * Holds the link settings as plain fields that only Config.Builder can fill, because the
 * constructor is private; DeviceLinkManager.init reads them. Fields never set keep Java defaults:
 * null strings, false flags and 0 numbers. The Builder fills one Config it creates up front, and
 * each setter returns the Builder so calls chain.
 */
package com.vivo.vsync.sdk;

/**
 * Settings of the link, handed to DeviceLinkManager.init. Built with Config.Builder.
 */
public class Config {
    private String serviceId;
    private boolean permanentScan;
    private boolean autoConnect;
    private String fileCachePath;
    /**
     * 0 lets the connect proxy use its own default.
     */
    private long acceptTimeout;
    private boolean needHandleOff;
    private boolean checkVivoAccount;
    private int handleOffChannelType;

    /**
     * Private, so a Config can only be made through Builder.
     */
    private Config() {
    }

    public String getServiceId() {
        return serviceId;
    }

    public boolean isPermanentScan() {
        return permanentScan;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public String getFileCachePath() {
        return fileCachePath;
    }

    public long getAcceptTimeout() {
        return acceptTimeout;
    }

    /**
     * The only setter on Config itself, so acceptTimeout can still change after build while the
     * other fields stay as the Builder left them.
     */
    public void setAcceptTimeout(long acceptTimeout) {
        this.acceptTimeout = acceptTimeout;
    }

    public boolean isNeedHandleOff() {
        return needHandleOff;
    }

    public boolean isCheckVivoAccount() {
        return checkVivoAccount;
    }

    public int getHandleOffChannelType() {
        return handleOffChannelType;
    }

    @Override
    public String toString() {
        // Leaves out acceptTimeout, checkVivoAccount and handleOffChannelType, so the init log
        // line shows only these five fields.
        return "Config{serviceId='" + serviceId + "', permanentScan=" + permanentScan
                + ", autoConnect=" + autoConnect + ", fileCachePath='" + fileCachePath
                + "', needHandleOff=" + needHandleOff + "}";
    }

    public static class Builder {
        private final Config config = new Config();

        public Builder serviceId(String serviceId) {
            config.serviceId = serviceId;
            return this;
        }

        public Builder permanentScan(boolean permanentScan) {
            config.permanentScan = permanentScan;
            return this;
        }

        public Builder autoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        /**
         * Sets fileCachePath, which init passes on to FileManager as its cache path.
         */
        public Builder setFileCachePatch(String fileCachePath) {
            config.fileCachePath = fileCachePath;
            return this;
        }

        public Builder needHandleOff(boolean needHandleOff) {
            config.needHandleOff = needHandleOff;
            return this;
        }

        public Builder checkVivoAccount(boolean checkVivoAccount) {
            config.checkVivoAccount = checkVivoAccount;
            return this;
        }

        public Builder handleOffChannelType(int handleOffChannelType) {
            config.handleOffChannelType = handleOffChannelType;
            return this;
        }

        /**
         * Returns the Builder's one Config rather than a copy: calling a setter after build, or
         * calling build twice, changes and returns the same object.
         */
        public Config build() {
            return config;
        }
    }
}
