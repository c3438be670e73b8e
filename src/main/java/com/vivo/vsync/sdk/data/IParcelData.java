package com.vivo.vsync.sdk.data;

/**
 * Structured data that a Message carries (getSubData). getObjectName names the class that the
 * receiving side rebuilds it as.
 */
public interface IParcelData {
    String getObjectName();
}
