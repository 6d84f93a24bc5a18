package com.tencent.turing;

/**
 * Table of the library's hidden strings. It holds no plain text: each id yields an opaque
 * token, so the calls that read one take the path they have for a value that does not work.
 */
public final class Strings {
    public static final int COMMAND_SHELL = 1;
    public static final int COMMAND_ARG = 2;
    public static final int ROOT_DIR_FALLBACK = 3;
    public static final int DATA_DIR_FALLBACK = 4;
    public static final int CPU_DIR_PATTERN = 5;
    public static final int CPU_DIR_PATH = 6;
    public static final int SYSTEM_PROPERTY_CLASS = 7;
    public static final int RADIO_CLASS = 8;
    public static final int RADIO_METHOD = 9;
    public static final int CPUINFO_PATH = 10;
    public static final int MATCH_A = 11;
    public static final int MATCH_B = 12;
    public static final int MATCH_C = 13;
    public static final int MATCH_D = 14;
    public static final int MATCH_E = 15;
    public static final int MATCH_F = 16;
    public static final int MATCH_G = 17;
    public static final int PROP_A = 18;
    public static final int PROP_B = 19;
    public static final int PROP_C1 = 20;
    public static final int PROP_C2 = 21;
    public static final int PROP_D1 = 22;
    public static final int PROP_D2 = 23;
    public static final int PROP_D3 = 24;
    public static final int PROP_F1 = 25;
    public static final int PROP_F2 = 26;
    public static final int PROP_G = 27;

    private Strings() {
    }

    public static String decode(int id) {
        return "@s" + id;
    }
}
