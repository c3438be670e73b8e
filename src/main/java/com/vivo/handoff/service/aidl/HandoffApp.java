package com.vivo.handoff.service.aidl;

/**
 * What an app tells the hand-off service when it logs in (initApp, as Gson JSON): SDK and app
 * versions, its hand-off app id, whether it is not a system app (1) or is (0), its package name,
 * and whether and how it can be launched from the dock.
 */
public class HandoffApp {
    public int sdkVer;
    public int appVer;
    public String appId;
    public int notSystem;
    public String appName;
    public boolean supportDock;
    public int launchType;

    public HandoffApp(int sdkVer, int appVer, String appId, int notSystem, String appName, boolean supportDock, int launchType) {
        this.sdkVer = sdkVer;
        this.appVer = appVer;
        this.appId = appId;
        this.notSystem = notSystem;
        this.appName = appName;
        this.supportDock = supportDock;
        this.launchType = launchType;
    }
}
