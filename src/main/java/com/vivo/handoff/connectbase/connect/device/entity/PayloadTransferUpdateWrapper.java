package com.vivo.handoff.connectbase.connect.device.entity;

import com.vivo.connect.transfer.PayloadTransferUpdate;

/**
 * A transfer update with its direction: 161 a write of this side, 162 a read, 163 unknown.
 */
public final class PayloadTransferUpdateWrapper {
    public final PayloadTransferUpdate update;
    public final int transferType;

    public PayloadTransferUpdateWrapper(PayloadTransferUpdate update, int transferType) {
        this.update = update;
        this.transferType = transferType;
    }

    public int getTransferType() {
        return transferType;
    }
}
