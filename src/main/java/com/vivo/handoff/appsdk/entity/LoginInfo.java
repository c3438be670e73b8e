package com.vivo.handoff.appsdk.entity;

/**
 * A login's outcome: what the service's initApp answered and the SDK version.
 */
public final class LoginInfo {
    public final int result;
    public final int sdkVer;

    public LoginInfo(int result, int sdkVer) {
        this.result = result;
        this.sdkVer = sdkVer;
    }

    @Override
    public String toString() {
        return "LoginInfo{result=" + result + ", sdkVer=" + sdkVer + '}';
    }
}
