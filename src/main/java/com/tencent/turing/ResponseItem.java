/*
 * One reply inside a ResponseBody. TuringHandler matches it to a request by seq, and
 * decodeResponse reads its flag bits to decide whether to decrypt and inflate the data. seq and
 * serverCode are always written; the other fields are written only when non-zero or non-null.
 */
package com.tencent.turing;

public final class ResponseItem extends JceStruct
{
    public int seq = 0;
    private int errorCode = 0;
    private int subCode = 0;
    public int serverCode = 0;
    public int serverStatus = 0;
    public byte[] data = null;
    private LongValue extra = null;
    public int flags = 0;

    @Override
    public void writeTo(JceOutputStream os)
    {
        os.write(seq, 0);
        if (errorCode != 0)
            os.write(errorCode, 1);
        if (subCode != 0)
            os.write(subCode, 2);
        os.write(serverCode, 3);
        if (serverStatus != 0)
            os.write(serverStatus, 4);
        if (data != null)
            os.write(data, 5);
        if (extra != null)
            os.write(extra, 6);
        if (flags != 0)
            os.write(flags, 7);
    }

    private static byte[] EMPTY_BYTES = new byte[1];
    static
    {
        EMPTY_BYTES[0] = 0;
    }
    private static LongValue descriptor = new LongValue();

    @Override
    public void readFrom(JceInputStream is)
    {
        // seq is the only field here read with the flag set to true.
        seq = is.read(seq, 0, true);
        errorCode = is.read(errorCode, 1, false);
        subCode = is.read(subCode, 2, false);
        serverCode = is.read(serverCode, 3, false);
        serverStatus = is.read(serverStatus, 4, false);
        data = is.readBytes(5, false);
        // descriptor is a shared LongValue passed as the type template for tag 6.
        extra = (LongValue) is.read(descriptor, 6, false);
        flags = is.read(flags, 7, false);
    }

}
