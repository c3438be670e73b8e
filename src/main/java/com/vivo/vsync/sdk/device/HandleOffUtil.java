package com.vivo.vsync.sdk.device;

import com.vivo.vsync.sdk.ErrorCode;

/**
 * Maps the hand-off SDK's numbers to the link's.
 */
public class HandleOffUtil {

    /**
     * A hand-off result code as an ErrorCode: 0 is SUCCESS; 30103 (no dock app), 30008 (hand-off
     * refused) and 30013 (pads only) have their own; any other is HANDLE_OFF_FAIL.
     */
    public static ErrorCode transfer(int code) {
        switch (code) {
            case 0:
                return ErrorCode.SUCCESS;
            case 30103:
                return ErrorCode.HANDLE_OFF_ERROR_DOCK_APP_NONE_EXISTENT;
            case 30008:
            case 30013:
                return ErrorCode.HANDLE_OFF_ERROR_DOCK_CONNECT_FAIL;
            default:
                return ErrorCode.HANDLE_OFF_FAIL;
        }
    }

    /**
     * The hand-off launch type for the dock request: 0 (none given) is the SDK's default, 1
     * (quick link); other values pass as they are.
     */
    public static int turnToLaunchType(int launchType) {
        return launchType == 0 ? 1 : launchType;
    }
}
