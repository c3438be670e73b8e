/*
 * Keeps one component and its last state. bind must come first, since onConfigurationChanged does
 * nothing until a component is bound.
 */
package com.torviria.widget.responsive;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Works out a component's responsive state from the configuration: when bound, and again on each
 * configuration change.
 */
public class ResponsiveStateManager {
    private ResponsiveComponent mComponent;
    private ResponsiveState mState;

    public void bind(ResponsiveComponent component) {
        mComponent = component;
        Activity activity = component.getResponsiveSubject();
        // Without an activity, the system's configuration is used.
        mState = stateOf(activity != null ? activity.getResources().getConfiguration() : Resources.getSystem().getConfiguration());
        component.onBindResponsive(mState);
    }

    public void onConfigurationChanged(Configuration configuration) {
        if (mComponent == null) {
            return;
        }
        ResponsiveState state = stateOf(configuration);
        // changed is true when any of the three fields differs from the last state; the component
        // is called either way.
        boolean changed = state.windowStatus != mState.windowStatus || state.deviceType != mState.deviceType || state.orientation != mState.orientation;
        mState = state;
        mComponent.onResponsiveLayout(configuration, state, changed);
    }

    private static ResponsiveState stateOf(Configuration configuration) {
        ResponsiveState state = new ResponsiveState();
        boolean tablet = configuration.smallestScreenWidthDp >= 600;
        // Any orientation other than landscape, undefined included, counts as portrait.
        boolean portrait = configuration.orientation != Configuration.ORIENTATION_LANDSCAPE;
        state.deviceType = tablet ? 2 : 1;
        // E.g. a smallest width of 411dp in landscape is a phone, so deviceType 1 and windowStatus
        // 16; 600dp or more in portrait gives 2 and 8.
        state.windowStatus = tablet ? (portrait ? 8 : 128) : (portrait ? 1 : 16);
        state.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        return state;
    }
}
