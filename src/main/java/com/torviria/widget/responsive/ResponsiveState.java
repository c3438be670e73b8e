package com.torviria.widget.responsive;

/**
 * windowStatus: the window's status: 1 phone portrait, 16 phone landscape, 8 tablet portrait, 128
 * tablet landscape. deviceType: 1 phone, 2 tablet. orientation: the Configuration orientation.
 */
public class ResponsiveState {
    public int windowStatus;
    public int deviceType;
    public int orientation;
}
