package com.tencent.turing;

/**
 * One command of a request. data is the cmd-prefixed, deflated body, encrypted with the session
 * key unless flags has bit 0x02.
 */
public final class RequestPacket extends JceStruct {
    public int version = 0;
    public int cmd = 0;
    public int flags = 0;
    public byte[] data = null;

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(version, 0);
        os.write(cmd, 1);
        os.write(flags, 2);
        if (data != null) {
            os.write(data, 3);
        }
    }

    @Override
    public void readFrom(JceInputStream is) {
        version = is.read(version, 0, false);
        cmd = is.read(cmd, 1, true);
        flags = is.read(flags, 2, false);
        data = is.readBytes(3, false);
    }
}
