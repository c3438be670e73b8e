package com.torviria.widget.responsive;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * A view that lays itself out by the window's responsive state (see ResponsiveStateManager).
 */
public interface ResponsiveComponent {
    Activity getResponsiveSubject();

    void onBindResponsive(ResponsiveState state);

    void onResponsiveLayout(Configuration configuration, ResponsiveState state, boolean changed);
}
