package com.vivo.vcodecommon.module;

/**
 * Stand-in for the tracker SDK's common events (the maker's usage tracker, whose code can't be
 * had): a module's exception event id.
 */
public final class CommonEventUtil {
    private CommonEventUtil() {
    }

    public static String getExceptionEventId(String moduleId) {
        return moduleId + "|exception";
    }
}
