package com.torviria.widget.responsive;

/**
 * a: the window's status: 1 phone portrait, 16 phone landscape, 8 tablet portrait, 128 tablet
 * landscape. b: the device type: 1 phone, 2 tablet. h: the Configuration orientation.
 */
public class ResponsiveState {
    public int a;
    public int b;
    public int h;
}
