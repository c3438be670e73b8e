package com.vivo.handoff.connectbase.connect.device.ble.entity;

/**
 * The parameters of a hand-off request a broadcast carries; the links take it as it is and read
 * nothing from it.
 */
public class RequestHandOffParams {
}
