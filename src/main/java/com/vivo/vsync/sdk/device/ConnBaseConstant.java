/*
 * Holds one private constant, 201, which connectSync also treats as a success status.
 */
package com.vivo.vsync.sdk.device;

public class ConnBaseConstant {

    /**
     * conn success
     */
    private static final int CONN_CODE_SUCCESS = 201;
}
