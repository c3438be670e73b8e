package com.vivo.connect;

/**
 * Outcome of switching a link's transfer layer to dataAmount (JSON from the service).
 */
public class SwitchLayerResult {

    private int status;
    private int dataAmount;

    public SwitchLayerResult(int status, int dataAmount) {
        this.status = status;
        this.dataAmount = dataAmount;
    }

    public int getStatus() {
        return status;
    }

    public int getDataAmount() {
        return dataAmount;
    }
}
