package com.tencent.turing;

/**
 * Generic key-value entry.
 */
public final class ExtraEntry extends JceStruct {

    public ExtraEntry() {
    }

    /**
     * Key of the metadata entry.
     */
    public String key = "";
    /**
     * Value of the metadata entry.
     */
    public String value = "";

    /**
     * Key and value are always written, and both are required when reading.
     */
    @Override
    public void writeTo(JceOutputStream encoder) {
        encoder.writeString(key, 0);
        encoder.writeString(value, 1);
    }

    @Override
    public void readFrom(JceInputStream reader) {
        key = reader.readString(0, true);
        value = reader.readString(1, true);
    }
}
