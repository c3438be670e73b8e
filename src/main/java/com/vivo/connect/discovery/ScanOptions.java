/*
 * Holds the options of a scan. The Builder writes into a single ScanOptions instance and build()
 * returns that same instance, so reusing a Builder alters options already built.
 */
package com.vivo.connect.discovery;

/**
 * Options of a scan; sent to the service as JSON.
 */
public class ScanOptions {

    /**
     * The annotation has SOURCE retention, so only lint checks values against 0 to 4; nothing
     * checks them at runtime.
     */
    @DeviceType
    private int deviceType;
    private int strategy;
    private int scanMode;
    private boolean checkVivoAccount;

    public static class Builder {
        private final ScanOptions options = new ScanOptions();

        public Builder setDeviceType(@DeviceType int deviceType) {
            options.deviceType = deviceType;
            return this;
        }

        public Builder setStrategy(int strategy) {
            options.strategy = strategy;
            return this;
        }

        public Builder setScanMode(int scanMode) {
            options.scanMode = scanMode;
            return this;
        }

        /**
         * Only report devices logged in to the same account.
         */
        public Builder setCheckVivoAccount(boolean checkVivoAccount) {
            options.checkVivoAccount = checkVivoAccount;
            return this;
        }

        public ScanOptions build() {
            return options;
        }
    }
}
