package com.tencent.turingfd.sdk.game;

/**
 * Stand-in for the device-fingerprint SDK's configuration: its initialisation always succeeds.
 */
public final class GameConfig {
    private GameConfig() {
    }

    public static int getInitErrorCode() {
        return 0;
    }
}
