package com.tencent.turingfd.sdk.game;

/**
 * Stand-in for the device-fingerprint SDK: a text value with an error code (0 is success).
 */
public final class StringResult {
    public final String value;
    public final int errorCode;

    public StringResult(String value, int errorCode) {
        this.value = value;
        this.errorCode = errorCode;
    }

    public static StringResult ofError(int errorCode) {
        return new StringResult(null, errorCode);
    }
}
