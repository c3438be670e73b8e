/*
 * Lists the actions that can cause a connection state change, each with a numeric code and a
 * display name; codes run in hundreds: 1xx failure or disconnect, 200 local success, 300 remote
 * request, 400 local tap.
 */
package com.vivo.vsync.sdk.device;

/**
 *
 * 用来标识此次链接状态Change事件由哪一次链接行为触发的。
 */

public enum ConnAction {

    DEFAULT(0, "默认ACTION"),

    CONNECT_FAIL(100, "连接失败"),
    DISCONNECT(101, "连接断开"),
    USER_DISCONNECT(102, "用户断开连接"),
    DO_CONNECT_SUCCESS(200, "操作连接成功"),
    REMOTE_DO_CONNECT_REQUEST(300,"远端请求连接"),
    LOCAL_HANDLEOFF_DOCK(400,"点击胶囊操作")
    ;

    private int action;

    private String name;

    private ConnAction(int action, String name) {
        this.action = action;
        this.name = name;
    }

    public int getAction(){
        return this.action;
    }

    public String getName(){
        return this.name;
    }

    /**
     * Prints the display name only, so two constants are told apart in logs by name rather than by
     * code.
     */
    @Override
    public String toString() {
        return "ConnAction:" + name;
    }
}
