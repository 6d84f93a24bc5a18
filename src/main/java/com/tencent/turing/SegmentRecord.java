/*
 * Serializes one segment: a required timestamp at tag 0, then optional batches, count, touch
 * samples, sensor series and screen info at tags 1–5. writeTo skips null lists and a zero count.
 * readFrom decodes each list through a static one-element template that names the element type, so
 * tag numbers and element classes must stay in step between the two methods.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * Segment record holding batches, sensor samples, sensor values and screen info.
 */
public final class SegmentRecord extends JceStruct {

    public SegmentRecord() {
    }

    public long timestamp = 0;
    public ArrayList<BatchInfo> batches = null;
    public int count = 0;
    public ArrayList<SensorSample> sensorSamples = null;
    public ArrayList<SensorValues> sensorValues = null;
    public ScreenInfo screenInfo = null;

    @Override
    public void writeTo(JceOutputStream encoder) {
        encoder.write(timestamp, 0);
        if (batches != null) {
            encoder.write(batches, 1);
        }
        if (count != 0) {
            encoder.write(count, 2);
        }
        if (sensorSamples != null) {
            encoder.write(sensorSamples, 3);
        }
        if (sensorValues != null) {
            encoder.write(sensorValues, 4);
        }
        if (screenInfo != null) {
            encoder.write(screenInfo, 5);
        }
    }

    @Override
    public void readFrom(JceInputStream reader) {
        timestamp = reader.read(timestamp, 0, true);
        // The template list is filled on the first decode and then reused by every SegmentRecord.
        // Its single BatchInfo serves only as the element template for tag 1.
        if (cache_batches == null) {
            cache_batches = new ArrayList<>();
            BatchInfo batchPrototype = new BatchInfo();
            cache_batches.add(batchPrototype);
        }
        batches = (ArrayList<BatchInfo>) reader.readObject(cache_batches, 1, false);
        count = reader.read(count, 2, false);
        if (cache_sensorSamples == null) {
            cache_sensorSamples = new ArrayList<>();
            SensorSample samplePrototype = new SensorSample();
            cache_sensorSamples.add(samplePrototype);
        }
        sensorSamples = (ArrayList<SensorSample>) reader.readObject(cache_sensorSamples, 3, false);
        if (cache_sensorValues == null) {
            cache_sensorValues = new ArrayList<>();
            SensorValues valuesPrototype = new SensorValues();
            cache_sensorValues.add(valuesPrototype);
        }
        sensorValues = (ArrayList<SensorValues>) reader.readObject(cache_sensorValues, 4, false);
        // Every tag after 0 is optional, so a record carrying only its timestamp still decodes,
        // with the other fields at their current values.
        if (cache_screenInfo == null) {
            cache_screenInfo = new ScreenInfo();
        }
        screenInfo = (ScreenInfo) reader.read(cache_screenInfo, 5, false);
    }

    private static ArrayList<BatchInfo> cache_batches;
    private static ArrayList<SensorSample> cache_sensorSamples;
    private static ArrayList<SensorValues> cache_sensorValues;
    private static ScreenInfo cache_screenInfo;
}
