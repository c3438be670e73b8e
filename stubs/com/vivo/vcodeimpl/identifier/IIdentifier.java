package com.vivo.vcodeimpl.identifier;

/**
 * Stand-in for the tracker SDK's identifier source (the maker's usage tracker): the app hands in
 * the device ids it allows the tracker to read.
 */
public interface IIdentifier {
    String getDid();

    String getEmmcid();

    String getAaid();

    String getOaid();

    String getGaid();

    String getAsid();

    String getVaid();

    String getSN();

    String getGuid();
}
