package com.vivo.upgradelibrary;

/** Stand-in for the maker's upgrade library: the flags of one query (how its result is shown). */
public class UpgradeConfigure {
    private final int flags;

    private UpgradeConfigure(int flags) {
        this.flags = flags;
    }

    public static UpgradeConfigure getConfigure(int flags) {
        return new UpgradeConfigure(flags);
    }
}
