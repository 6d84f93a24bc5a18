package com.tencent.turing;

/**
 * Base of every encoded structure: fields are written and read by tag through the JCE streams.
 */
public abstract class JceStruct {
    public abstract void writeTo(JceOutputStream os);

    public abstract void readFrom(JceInputStream is);

    public byte[] toByteArray() {
        JceOutputStream os = new JceOutputStream();
        writeTo(os);
        return os.toByteArray();
    }
}
