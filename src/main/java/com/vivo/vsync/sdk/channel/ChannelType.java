package com.vivo.vsync.sdk.channel;

/**
 * The channel that openFileChannel opened.
 */
public enum ChannelType {
    File
}
