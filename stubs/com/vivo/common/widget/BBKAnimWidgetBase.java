package com.vivo.common.widget;

import android.os.Bundle;

/**
 * Stand-in for the interface of the maker's launcher for its "anim widgets": the launcher calls it
 * on the widget's views that implement it when the widget becomes active (shown on the current
 * screen) or inactive, and hands it launcher commands with their extras. A view that takes no
 * commands ignores them.
 */
public interface BBKAnimWidgetBase {
    void onActive(int order, int screenMode);

    void onInactive(int order);

    default void onCommandLauncherToWidget(int command, Bundle extras) {
    }
}
