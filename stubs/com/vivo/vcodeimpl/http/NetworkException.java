package com.vivo.vcodeimpl.http;

/**
 * Stand-in for the tracker SDK's request failure (the maker's usage tracker, whose code can't be
 * had): a code and a message.
 */
public class NetworkException extends RuntimeException {
    private final int code;

    public NetworkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
