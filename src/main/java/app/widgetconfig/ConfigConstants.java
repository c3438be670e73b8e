/*
 * Attribute markers and the content URI used by WidgetConfigUtils.
 */
package app.widgetconfig;

import android.net.Uri;

public class ConfigConstants {

    /**
     * Each marker begins with a space and ends with =\"; array order sets applyParsedValue's field
     * index.
     */
    public static final String[] CONFIG_PARAM_NAMES = {" cpid=\"", " phonePkgName=\"", " phoneMd5=\"", " padPkgName=\"", " padMd5=\""," drawableName=\"",
            " isCheckMd5=\"", " isHandOverSupport=\"", " isPathWaySupport=\"", " isOnShelf=\"", " isMysterySupport=\""};

    public static final Uri CONFIG_URI = Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configs");
}
