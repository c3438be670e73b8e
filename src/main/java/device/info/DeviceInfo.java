/*
 * Holds a device type code and the Android SDK level, and turns them into and out of a two-field
 * JSON string.
 */
package device.info;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 信息汇集类
 * </pre>
 */
public class DeviceInfo {
    public int deviceType = 1;
    //安卓
    public int systemVersion = Build.VERSION.SDK_INT;

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("deviceType", deviceType);
            object.put("systemVersion", systemVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Fields are read one at a time. If parsing fails partway, for example when "systemVersion" is
     * missing, any field already read keeps its parsed value and the rest keep their defaults,
     * SDK_INT for systemVersion.
     */
    public DeviceInfo(String data) {
        try {
            JSONObject object = new JSONObject(data);
            deviceType = object.getInt("deviceType");
            systemVersion = object.getInt("systemVersion");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DeviceInfo() {
        deviceType = 1;
    }
}
