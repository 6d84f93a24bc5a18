package com.tencent.turingfd.sdk.game;

import android.util.Log;

/**
 * Stand-in for the device-fingerprint SDK's timing statistics: it only logs them.
 */
public final class GameStats {
    private GameStats() {
    }

    public static void reportElapsed(int code, long elapsedMillis) {
        Log.d("GameStats", code + ": " + elapsedMillis + " ms");
    }
}
