package com.tencent.turing;

/**
 * Header of every request: protocol version, the session id ("" while opening one) and the
 * device id.
 */
public final class RequestHeader extends JceStruct {
    public int version = 0;
    public String sessionKey = "";
    public String deviceId = "";

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(version, 0);
        os.writeString(sessionKey, 1);
        os.writeString(deviceId, 2);
    }

    @Override
    public void readFrom(JceInputStream is) {
        version = is.read(version, 0, true);
        sessionKey = is.readString(1, false);
        deviceId = is.readString(2, false);
    }
}
