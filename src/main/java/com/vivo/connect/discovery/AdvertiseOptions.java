/*
 * Holds the options of an advertisement, filled in through a Builder whose setters write into one
 * AdvertiseOptions instance that build() returns as is. The class has no getters, so its fields
 * matter only in the serialized form.
 */
package com.vivo.connect.discovery;

/**
 * Options of an advertisement; sent to the service as JSON.
 */
public class AdvertiseOptions {

    @DeviceType
    private int deviceType;
    private int strategy;
    private int advertiseInterval;
    private boolean needWakeUp;
    private long advertiseTimeOut;
    private int customizedDataType;
    private byte[] customizedData;

    public static class Builder {
        private final AdvertiseOptions options = new AdvertiseOptions();

        public Builder setDeviceType(@DeviceType int deviceType) {
            options.deviceType = deviceType;
            return this;
        }

        public Builder setStrategy(int strategy) {
            options.strategy = strategy;
            return this;
        }

        /**
         * Interval between advertisements, in ms.
         */
        public Builder setAdvertiseInterval(int advertiseInterval) {
            options.advertiseInterval = advertiseInterval;
            return this;
        }

        public Builder setNeedWakeUp(boolean needWakeUp) {
            options.needWakeUp = needWakeUp;
            return this;
        }

        /**
         * How long the advertisement runs, in ms.
         */
        public Builder setAdvertiseTimeOut(long advertiseTimeOut) {
            options.advertiseTimeOut = advertiseTimeOut;
            return this;
        }

        /**
         * Sets the type and the data together so they stay paired. The array is kept by reference,
         * so changing it after this call changes what the options hold.
         */
        public Builder setCustomizedData(int type, byte[] data) {
            options.customizedDataType = type;
            options.customizedData = data;
            return this;
        }

        public AdvertiseOptions build() {
            return options;
        }
    }
}
