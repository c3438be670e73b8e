package com.vivo.vcodeimpl.db.interf;

/**
 * Stand-in for the tracker SDK's app-version record (the maker's usage tracker, whose code can't be
 * had): the reporting app's version.
 */
public class VersionInfo {
    private final long versionCode;
    private final String versionName;

    public VersionInfo(long versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
