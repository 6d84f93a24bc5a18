package com.tencent.turingfd.sdk.game;

import com.tencent.turing.DeviceResult;

/**
 * Stand-in for the device-fingerprint SDK's answer: the device id as text, or an error code.
 */
public final class GameDeviceInfo implements DeviceResult {
    public final int errorCode;
    public final String resultText;

    public GameDeviceInfo(int errorCode, String resultText) {
        this.errorCode = errorCode;
        this.resultText = resultText;
    }

    public static GameDeviceInfo fromErrorCode(int errorCode) {
        return new GameDeviceInfo(errorCode, null);
    }
}
