/*
 * A mutable holder for an app entry: cp id, package name, display name, icon url, sort order and
 * three yes/no states. The no-argument constructor fills sentinel values, and the full constructor
 * takes everything except the young flag.
 */
package com.vivo.videowidgetmix.data;

public class OtherAppItemBean {
    /** cp标志 */
    private int cpId;
    /** 包名 **/
    private String pkgName;
    /** 名称 **/
    private String name;
    /** 图标地址 **/
    private String iconUrl;
    /** 数据顺序 **/
    private int sort;
    /** 是否授权ok **/
    private boolean authorize;
    /** 是否已经登录 **/
    private boolean login;
    /** 是否为青少年 **/
    private boolean young;

    /**
     * Uses -1 for cpId and sort rather than 0, so a default entry cannot be mistaken for one with
     * id 0. The strings start as "" rather than null.
     */
    public OtherAppItemBean() {
        cpId = -1;
        pkgName = "";
        name = "";
        iconUrl = "";
        sort = -1;
        authorize = false;
        login = false;
        young = false;
    }

    /**
     * young is not a parameter and always starts false here; call setYoung afterwards to change
     * it. Strings are stored as passed, so a null argument stays null.
     */
    public OtherAppItemBean(int cpId, String pkgName, String name, String iconUrl,
                            int sort, boolean authorize, boolean login) {
        this.young = false;
        this.cpId = cpId;
        this.pkgName = pkgName;
        this.name = name;
        this.iconUrl = iconUrl;
        this.sort = sort;
        this.authorize = authorize;
        this.login = login;
    }

    public int getCpId() {
        return cpId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getSort() {
        return sort;
    }

    public boolean isAuthorize() {
        return authorize;
    }

    public boolean isLogin() {
        return login;
    }

    public boolean isYoung() {
        return young;
    }

    public void setAuthorize(final boolean authorize) {
        this.authorize = authorize;
    }

    public void setCpId(final int cpId) {
        this.cpId = cpId;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setLogin(final boolean login) {
        this.login = login;
    }

    public void setPkgName(final String pkgName) {
        this.pkgName = pkgName;
    }

    public void setSort(final int sort) {
        this.sort = sort;
    }

    public void setYoung(final boolean young) {
        this.young = young;
    }

    @Override
    public String toString() {
        // Prints every field, including name, which has no getter.
        return "OtherAppItemBean{" + "cpId=" + cpId + ", pkgName='" + pkgName + '\'' + ", name='"
                + name + '\'' + ", iconUrl='" + iconUrl + '\'' + ", sort=" + sort + ", isAuthorize="
                + authorize + ", isLogin=" + login + ", isYoung=" + young + '}';
    }
}
