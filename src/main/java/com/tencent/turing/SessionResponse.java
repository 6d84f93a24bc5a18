package com.tencent.turing;

/**
 * The backend's answer to cmd 152: a session id, its key and how long it lasts in seconds.
 */
public final class SessionResponse extends JceStruct {
    public String sessionId = "";
    public String sessionKey = "";
    public int expireSeconds = 0;

    @Override
    public void writeTo(JceOutputStream os) {
        os.writeString(sessionId, 0);
        os.writeString(sessionKey, 1);
        os.write(expireSeconds, 2);
    }

    @Override
    public void readFrom(JceInputStream is) {
        sessionId = is.readString(0, true);
        sessionKey = is.readString(1, true);
        expireSeconds = is.read(expireSeconds, 2, false);
    }
}
