/*
 * Serializes a time series: a required start time at tag 0 and a required list of doubles at tag
 * 1. The list is decoded through a static one-element Double template that sets its element type.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * Series of sensor values with a start time.
 */
public final class SensorValues extends JceStruct {

    public SensorValues() {
    }

    public long startTime = 0;
    public ArrayList<Double> values = null;

    @Override
    public void writeTo(JceOutputStream encoder) {
        encoder.write(startTime, 0);
        encoder.write(values, 1);
    }

    @Override
    public void readFrom(JceInputStream reader) {
        startTime = reader.read(startTime, 0, true);
        if (cache_values == null) {
            cache_values = new ArrayList<>();
            Double valuePrototype = 0.0d;
            cache_values.add(valuePrototype);
        }
        values = (ArrayList<Double>) reader.readObject(cache_values, 1, true);
    }

    private static ArrayList<Double> cache_values;
}
