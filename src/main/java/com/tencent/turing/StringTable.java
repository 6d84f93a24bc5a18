package com.tencent.turing;

/**
 * Table of the storage names. It holds no plain text: each id yields an opaque token, which
 * still serves as a file and preferences name.
 */
public final class StringTable {
    public static final int STORAGE_NAME = 1;

    private StringTable() {
    }

    public static String get(int id) {
        return "@t" + id;
    }
}
