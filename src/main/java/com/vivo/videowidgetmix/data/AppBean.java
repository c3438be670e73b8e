/*
 * Holds one app's configuration entirely as raw strings, exposing numeric and yes/no views through
 * getters that convert on each call. Setters store the strings exactly as given. All eleven fields
 * travel through a Parcel, and the Parcel constructor has to read them in the same order that
 * writeToParcel writes them.
 */
package com.vivo.videowidgetmix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AppBean implements Parcelable {
    private String cpId;
    private String appName;
    private String padId;
    private String padPkgName;
    private String padMd5;
    private String drawableName;
    private String checkMd5;
    private String handOverSupport;
    private String pathWaySupport;
    private String onShelf;
    private String mystery;

    /**
     * Parses on every call, so the string must hold a decimal int. For example, "12" gives 12,
     * while null or "abc" makes Integer.parseInt throw NumberFormatException.
     */
    public int getCpId() {
        return Integer.parseInt(cpId);
    }

    /**
     * Each flag getter treats only the exact string "1" as true. "0", "true", "", " 1" and null
     * all give false, and null cannot throw because the literal is the receiver of equals.
     */
    public boolean isCheckMd5() {
        return "1".equals(checkMd5);
    }

    public boolean isHandOverSupport() {
        return "1".equals(handOverSupport);
    }

    public boolean isPathWaySupport() {
        return "1".equals(pathWaySupport);
    }

    public boolean isOnShelf() {
        return "1".equals(onShelf);
    }

    public boolean isMystery() {
        return "1".equals(mystery);
    }

    public AppBean() {
    }

    public String getPadMd5() {
        return padMd5;
    }

    public String getPadPkgName() {
        return padPkgName;
    }

    public String getPadId() {
        return padId;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Reads the eleven strings in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side without the other shifts every later value into the wrong
     * field.
     */
    protected AppBean(Parcel in) {
        this.cpId = in.readString();
        this.appName = in.readString();
        this.padId = in.readString();
        this.padPkgName = in.readString();
        this.padMd5 = in.readString();
        this.drawableName = in.readString();
        this.checkMd5 = in.readString();
        this.handOverSupport = in.readString();
        this.pathWaySupport = in.readString();
        this.onShelf = in.readString();
        this.mystery = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is written with writeString, including the numeric cpId and the flags, so
        // null values pass through and come back as null.
        dest.writeString(this.cpId);
        dest.writeString(this.appName);
        dest.writeString(this.padId);
        dest.writeString(this.padPkgName);
        dest.writeString(this.padMd5);
        dest.writeString(this.drawableName);
        dest.writeString(this.checkMd5);
        dest.writeString(this.handOverSupport);
        dest.writeString(this.pathWaySupport);
        dest.writeString(this.onShelf);
        dest.writeString(this.mystery);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Used to rebuild beans from a Parcel; newArray only allocates an array of nulls of the
     * requested size.
     */
    public static final Creator<AppBean> CREATOR = new Creator<AppBean>() {
        @Override
        public AppBean createFromParcel(Parcel in) {
            return new AppBean(in);
        }

        @Override
        public AppBean[] newArray(int size) {
            return new AppBean[size];
        }
    };

    public void setCpId(final String cpId) {
        this.cpId = cpId;
    }

    public void setDrawableName(final String drawableName) {
        this.drawableName = drawableName;
    }

    public void setCheckMd5(final String checkMd5) {
        this.checkMd5 = checkMd5;
    }

    public void setHandOverSupport(final String handOverSupport) {
        this.handOverSupport = handOverSupport;
    }

    public void setMystery(final String mystery) {
        this.mystery = mystery;
    }

    public void setOnShelf(final String onShelf) {
        this.onShelf = onShelf;
    }

    public void setPathWaySupport(final String pathWaySupport) {
        this.pathWaySupport = pathWaySupport;
    }

    public void setPadMd5(final String padMd5) {
        this.padMd5 = padMd5;
    }

    public void setPadPkgName(final String padPkgName) {
        this.padPkgName = padPkgName;
    }

    public void setPadId(final String padId) {
        this.padId = padId;
    }

    @Override
    public String toString() {
        return "AppBean{" +
                "cpid='" + cpId + '\'' +
                ", padpkgName='" + padPkgName + '\'' +
                ", padMd5='" + padMd5 + '\'' +
                ", drawableName='" + drawableName + '\'' +
                ", isCheckMd5='" + checkMd5 + '\'' +
                ", isHandOverSupport='" + handOverSupport + '\'' +
                ", isPathWaySupport='" + pathWaySupport + '\'' +
                ", isOnShelf='" + onShelf + '\'' +
                ", isMystery='" + mystery + '\'' +
                '}';
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }
}
