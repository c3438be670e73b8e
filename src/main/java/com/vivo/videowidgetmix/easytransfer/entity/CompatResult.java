/*
 * Holds a compatibility answer and renders it as JSON through toJsonString, and getInfo returns
 * that string to the transfer framework. support defaults to 1, while code and data default to 0.
 * The permissions array is written only when it has entries, so an empty array set by a caller
 * leaves that key out.
 */
package com.vivo.videowidgetmix.easytransfer.entity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompatResult implements Serializable {
    private int code;
    private int support = 1;
    private int data;
    private String[] permissions;
    private Object extra;

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(int data) {
        this.data = data;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("support", support);
            jsonObject.put("code", code);
            jsonObject.put("data", data);
            if(permissions != null && permissions.length > 0) {
                JSONArray permissionObj = new JSONArray();
                for(String permission : permissions) {
                    permissionObj.put(permission);
                }
                jsonObject.put("permissions", permissionObj);
            }
            jsonObject.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
