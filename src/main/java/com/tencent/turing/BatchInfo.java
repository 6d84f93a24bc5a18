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
    public int connectionType = 0;
    /**
     * 2 when a lit screen reports keyguard state, otherwise 1.
     */
    public int orientationType = 0;

    @Override
    public void writeTo(JceOutputStream encoder) {
        // All four tags are written unconditionally. readFrom requires startTime and points.
        encoder.write(startTime, 0);
        encoder.write(points, 1);
        encoder.write(connectionType, 2);
        encoder.write(orientationType, 3);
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
        connectionType = reader.read(connectionType, 2, false);
        orientationType = reader.read(orientationType, 3, false);
    }

    private static ArrayList<LocationPoint> cache_points;
}
