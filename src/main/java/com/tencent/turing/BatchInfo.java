package com.tencent.turing;

import java.util.ArrayList;

/**
 * Batch metadata: start time, points and screen state flags.
 */
public final class BatchInfo extends JceStruct {

    public BatchInfo() {
    }

    /**
     * Timestamp of the first point included in this batch.
     */
    public long startTime = 0;
    /**
     * Points that make up the batch.
     */
    public ArrayList<LocationPoint> points = null;
    /**
     * Set by the splitters: 1 for screen on, 2 for screen off.
     */
    public int screenState = 0;
    /**
     * 2 when a lit screen reports keyguard state, otherwise 1.
     */
    public int lockState = 0;

    @Override
    public void writeTo(JceOutputStream encoder) {
        // All four tags are written unconditionally. readFrom requires startTime and points.
        encoder.write(startTime, 0);
        encoder.write(points, 1);
        encoder.write(screenState, 2);
        encoder.write(lockState, 3);
    }

    @Override
    public void readFrom(JceInputStream reader) {
        startTime = reader.read(startTime, 0, true);
        if (cache_points == null) {
            cache_points = new ArrayList<>();
            LocationPoint pointPrototype = new LocationPoint();
            cache_points.add(pointPrototype);
        }
        points = (ArrayList<LocationPoint>) reader.readObject(cache_points, 1, true);
        screenState = reader.read(screenState, 2, false);
        lockState = reader.read(lockState, 3, false);
    }

    private static ArrayList<LocationPoint> cache_points;
}
