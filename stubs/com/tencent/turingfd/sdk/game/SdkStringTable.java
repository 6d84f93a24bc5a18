package com.tencent.turingfd.sdk.game;

/**
 * Stand-in for the device-fingerprint SDK's string table. It holds no plain text: each id yields
 * an opaque token, so the provider query that reads them finds no provider.
 */
public final class SdkStringTable {
    public static final int PROVIDER_URI = 1;
    public static final int CALL_METHOD = 2;
    public static final int KEY_ERROR_CODE = 3;
    public static final int KEY_VALUE = 4;

    private SdkStringTable() {
    }

    public static String get(int id) {
        return "@f" + id;
    }
}
