package android.os;

/**
 * Stand-in for the build-information class of the maker's phones (part of the device's
 * framework, absent here). The OS and ROM versions come from the system properties
 * ro.vivo.os.version and ro.vivo.rom.version, so a run can set either side of a version gate.
 */
public class FtBuild {

    private FtBuild() {
    }

    public static String getOsName() {
        return SystemProperties.get("ro.vivo.os.name", "vos");
    }

    public static String getOsVersion() {
        return SystemProperties.get("ro.vivo.os.version", "14.0");
    }

    public static float getRomVersion() {
        try {
            return Float.parseFloat(SystemProperties.get("ro.vivo.rom.version", "14.0"));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
