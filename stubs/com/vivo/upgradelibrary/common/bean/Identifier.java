package com.vivo.upgradelibrary.common.bean;

/** Stand-in for the maker's upgrade library: the device ids the app hands to it. */
public interface Identifier {
    String getVaid();

    String getSn();

    String getGuid();
}
