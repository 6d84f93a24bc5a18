/*
 * Wraps a single long for the Jce serializer; it is written at tag 0 only when non-zero and read
 * back from tag 0.
 */
package com.tencent.turing;

public final class LongValue extends JceStruct
{
    private long value = 0;

    @Override
    public void writeTo(JceOutputStream os)
    {
        if (value != 0)
            os.write(value, 0);
    }

    @Override
    public void readFrom(JceInputStream is)
    {
        value = is.read(value, 0, false);
    }

}
