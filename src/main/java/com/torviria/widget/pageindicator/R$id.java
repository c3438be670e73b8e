/*
 * Holds eight int identifiers for id resources as static constants; its private constructor blocks
 * instantiation from other classes.
 */
package com.torviria.widget.pageindicator;

public final class R$id {
    public static final int BLACK = 2131296257;
    public static final int WHITE = 2131296263;
    public static final int fade = 2131296401;
    public static final int horizontal = 2131296419;
    public static final int none = 2131296468;
    public static final int scale = 2131296526;
    public static final int vertical = 2131296622;
    public static final int worm = 2131296666;

    private R$id() {
    }
}
