/*
 * Serializes one point: type is always written at required tag 0, and the three coordinates and
 * the timestamp are written only when non-zero.
 */
package com.tencent.turing;

/**
 * Point with a type, three coordinates and a timestamp.
 */
public final class LocationPoint extends JceStruct {

    public LocationPoint() {
    }

    public int type = 0;
    public float x = 0;
    public float y = 0;
    public float z = 0;
    public long timestamp = 0;

    @Override
    public void writeTo(JceOutputStream encoder) {
        encoder.write(type, 0);
        if (x != 0) {
            encoder.write(x, 1);
        }
        if (y != 0) {
            encoder.write(y, 2);
        }
        if (z != 0) {
            encoder.write(z, 3);
        }
        if (timestamp != 0) {
            encoder.write(timestamp, 4);
        }
    }

    @Override
    public void readFrom(JceInputStream reader) {
        type = reader.read(type, 0, true);
        // An absent optional tag keeps the field's current value, so a point written with x = 0
        // reads back with x still 0 on a new instance.
        x = reader.read(x, 1, false);
        y = reader.read(y, 2, false);
        z = reader.read(z, 3, false);
        timestamp = reader.read(timestamp, 4, false);
    }
}
