package com.vivo.upgradelibrary.upmode.appdialog;

/** Stand-in for the maker's upgrade library: the answer to an update query. */
public class AppUpdateInfo {
    public boolean needUpdate;
    public String vername;
    public int vercode;

    @Override
    public String toString() {
        return "AppUpdateInfo{needUpdate=" + needUpdate + ", vername=" + vername + ", vercode=" + vercode + "}";
    }
}
