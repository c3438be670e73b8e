/*
 * Holds the options of a connection request, filled in through a Builder. Each setter writes
 * straight into the one instance the Builder creates, and build() returns that same instance, so
 * calling a setter after build() still changes options already built. Only four fields have
 * getters; transferMode and connectChannel have none.
 */
package com.vivo.connect;

/**
 * Options of a connection; sent to the service as JSON.
 */
public class ConnectOptions {

    /**
     * Fields the Builder never sets keep Java defaults: 0 for the numbers and null for the
     * strings.
     */
    private int transferMode;
    private int dataAmount;
    private String serviceId;
    private long acceptTimeout;
    private String extraInfo;
    private int connectChannel;

    public int getDataAmount() {
        return dataAmount;
    }

    public String getServiceId() {
        return serviceId;
    }

    public long getAcceptTimeout() {
        return acceptTimeout;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public static class Builder {
        /**
         * A single instance per Builder; each setter mutates it and returns the Builder so calls
         * can be chained.
         */
        private final ConnectOptions options = new ConnectOptions();

        public Builder setTransferMode(int transferMode) {
            options.transferMode = transferMode;
            return this;
        }

        public Builder setDataAmount(int dataAmount) {
            options.dataAmount = dataAmount;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            options.serviceId = serviceId;
            return this;
        }

        /**
         * How long, in ms, the other side has to accept.
         */
        public Builder setAcceptTimeout(long acceptTimeout) {
            options.acceptTimeout = acceptTimeout;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            options.extraInfo = extraInfo;
            return this;
        }

        public Builder setConnectChannel(int connectChannel) {
            options.connectChannel = connectChannel;
            return this;
        }

        public ConnectOptions build() {
            return options;
        }
    }
}
