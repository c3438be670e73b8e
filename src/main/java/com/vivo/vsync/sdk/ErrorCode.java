package com.vivo.vsync.sdk;

/**
 * Result codes of the link. A Response carries the number (getCode), and getCode(int) turns it
 * back into the constant.
 */
public enum ErrorCode {
    SUCCESS(0),
    UNKNOWN(1),
    LOGIC_ERROR(2),

    DEVICE_NOT_INIT(100),
    DEVICE_DISCONNECT(101),
    DEVICE_DATA_TIMEOUT(102),
    BLUETOOTH_DISABLE(103),
    CONNECT_FAIL(104),
    CIPHER_NOT_VALID(105),
    ACCOUNT_CHANGE(106),
    LOCAL_DISCONNECT(107),
    REMOTE_USER_DISCONNECT(108),
    REMOTE_DEVICE_OFF(109),
    REMOTE_APP_OFF(110),
    NO_ACTION_OP(111),

    FILE_NOT_EXIST(200),
    FILE_TRANSFER_ERROR(201),

    HANDLE_OFF_FAIL(300),
    HANDLE_OFF_DISCONNECT(301),
    HANDLE_OFF_LOGIN_FAIL(302),
    HANDLE_OFF_FILE_CHANNEL_NULL(303),
    HANDLE_OFF_ERROR_DOCK_APP_NONE_EXISTENT(304),
    HANDLE_OFF_ERROR_DOCK_CONNECT_FAIL(305);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A number that no constant carries gives UNKNOWN.
     */
    public static ErrorCode getCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }
}
