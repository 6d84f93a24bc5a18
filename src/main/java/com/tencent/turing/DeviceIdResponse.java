/*
 * Decodes the backend's device id from tag 0, a required string, so a reply without it throws
 * while reading.
 */
package com.tencent.turing;

/**
 * The backend's answer to the device-id request.
 */
public final class DeviceIdResponse extends JceStruct {
    public String deviceId = "";

    @Override
    public void writeTo(JceOutputStream os) {
        os.writeString(deviceId, 0);
    }

    @Override
    public void readFrom(JceInputStream is) {
        deviceId = is.readString(0, true);
    }
}
