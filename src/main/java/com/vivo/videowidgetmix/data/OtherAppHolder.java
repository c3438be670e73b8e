/*
 * Pairs an OtherAppItemBean with an int position. Both are fixed by the constructor and have no
 * setters.
 */
package com.vivo.videowidgetmix.data;

public class OtherAppHolder {
    /** 坐标位置 **/
    private int position;
    /** 数据类对象 **/
    private OtherAppItemBean appItem;

    public OtherAppHolder(int position, OtherAppItemBean appItem) {
        this.position = position;
        this.appItem = appItem;
    }

    public OtherAppItemBean getAppItem() {
        return appItem;
    }

    public int getPosition() {
        return position;
    }
}
