/*
 * The provider is a public static field that can be replaced; it returns error -1 when ANDROID_ID
 * is null and -2 on any exception.
 */
package com.tencent.turingfd.sdk.game;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the device-fingerprint SDK: its provider derives the device id from the device's
 * ANDROID_ID and build fields, as a hex SHA-256 digest.
 */
public final class GameRegistry {

    public interface Provider {
        GameDeviceInfo getDeviceInfo(Context context, boolean allowCache);
    }

    public static Provider provider = new Provider() {
        @Override
        public GameDeviceInfo getDeviceInfo(Context context, boolean allowCache) {
            try {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId == null) {
                    return GameDeviceInfo.fromErrorCode(-1);
                }
                String source = androidId + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                return new GameDeviceInfo(0, hex.toString());
            } catch (Exception e) {
                return GameDeviceInfo.fromErrorCode(-2);
            }
        }
    };

    private GameRegistry() {
    }
}
