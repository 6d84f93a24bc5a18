package com.tencent.turing;

import android.content.Context;

/**
 * Keeps the device id the backend gave, and builds the request that asks for one.
 */
public final class ConfigStore {
    public static final int DEVICE_ID_CMD = 153;
    private static final String KEY_DEVICE_ID = "device_id";

    private ConfigStore() {
    }

    public static String getDeviceId(Context context) {
        return new PrefsStore(context).getValue(KEY_DEVICE_ID);
    }

    public static void saveDeviceId(Context context, String deviceId) {
        new PrefsStore(context).putValue(KEY_DEVICE_ID, deviceId);
    }

    /** The body names the device by its ANDROID_ID. */
    public static TuringRequest buildDeviceIdRequest(Context context) {
        ExtraEntry body = new ExtraEntry();
        body.key = "androidId";
        body.value = TuringUtil.nullToEmpty(TuringUtil.getAndroidIdSafe(context));
        return new TuringRequest.Builder(DEVICE_ID_CMD, DEVICE_ID_CMD + 10000, 1).setBody(body)
                .setResponseTemplate(new DeviceIdResponse()).build();
    }
}
