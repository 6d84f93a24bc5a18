/*
 * Builds one report from a single call's points and touch samples and delivers it at once with a
 * status code. The code is 107 for empty input, 105 when the samples span at least the configured
 * maximum duration, 106 when shouldDrop rejects the packet, and 0 otherwise. Points more than 30
 * past the last touch sample are first trimmed from each bucket. On success the samples are
 * reordered by sequence, then timestamp. No state is kept between calls.
 */
package com.tencent.turing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles a single batch: trims trailing points, checks its duration and size,
 * and delivers the packet.
 */
public final class SingleSegmentSplitter extends EngineTask {

    public SingleSegmentSplitter(final ModuleContext moduleContext, final BaseEngine engine) {
        super(moduleContext, engine);
    }

    @Override
    public void process(final HashMap<Integer, List<LocationPoint>> rawPoints,
                        final List<SensorSample> rawSamples,
                        final List<SensorValues> accelMags,
                        final DeviceResult deliverer) {
        if (isEmptyData(rawPoints, rawSamples)) {
            deliver(107, null, deliverer);
            return;
        }

        final BatchInfo info = new BatchInfo();
        boolean screenOn = TuringUtil.isScreenOn(mModuleContext.getContext()) == 1;
        boolean screenLocked = screenOn ? TuringUtil.getKeyguardState(mModuleContext.getContext()) == 0 : false;
        info.screenState = screenOn ? 1 : 2;
        info.lockState = screenLocked ? 2 : 1;

        // Reads the last sample in list order, so rawSamples must be non-empty here. The list is
        // not sorted first, so this is the latest time only if the caller's list is in time order.
        final long windowEnd = rawSamples.get(rawSamples.size() - 1).timestamp;
        final ArrayList<LocationPoint> aggregated = new ArrayList<>();
        if (rawPoints != null && !rawPoints.isEmpty()) {
            for (Map.Entry<Integer, List<LocationPoint>> e : rawPoints.entrySet()) {
                final List<LocationPoint> bucket = e.getValue();
                // Trims the caller's bucket in place, so the removed points also disappear from
                // rawPoints.
                trimStalePoints(bucket, windowEnd);
                if (bucket != null && !bucket.isEmpty()) {
                    aggregated.addAll(bucket);
                }
            }
        }

        if (!aggregated.isEmpty()) {
            info.startTime = aggregated.get(0).timestamp;
            info.points = new ArrayList<>(aggregated);
        } else {
            info.startTime = android.os.SystemClock.uptimeMillis();
        }

        final TrackReport packet = buildPacket(info, rawSamples, accelMags);
        // The span is taken between the first and last samples as they lie in the list. Example: 0
        // and 9000 against a maximum of 8000 yields code 105, with the packet still attached.
        final boolean tooLong = rawSamples == null || rawSamples.isEmpty()
                || Math.abs(rawSamples.get(rawSamples.size() - 1).timestamp
                - rawSamples.get(0).timestamp) >= startConfig.getMaxDuration();
        if (tooLong) {
            deliver(105, packet, deliverer);
            return;
        }

        if (shouldDrop(packet, 61440)) {
            deliver(106, packet, deliverer);
            return;
        }
        // sort the segment's sensor samples by sequence, then by timestamp
        if (packet != null && packet.segments != null && !packet.segments.isEmpty()) {
            SegmentRecord sr = packet.segments.get(0);
            if (sr != null && sr.sensorSamples != null && !sr.sensorSamples.isEmpty()) {
                Comparator<SensorSample> comparator = new Comparator<SensorSample>() {
                    @Override
                    public int compare(SensorSample lhs, SensorSample rhs) {
                        int diff = lhs.sequence - rhs.sequence;
                        // Example: two samples with sequence 1 at timestamps 50 and 20 compare by
                        // timestamp, so the one at 20 comes first. Different sequences are ordered
                        // by sequence alone.
                        return diff == 0 ? (int) (lhs.timestamp - rhs.timestamp) : diff;
                    }
                };
                Collections.sort(sr.sensorSamples, comparator);
            }
        }

        deliver(0, packet, deliverer);
    }

    /**
     * Walks backward and stops at the first point no more than 30 past anchorTime, so only a
     * trailing run is removed. With anchor 1000, points 990, 1020, 1031 and 1050 lose 1050 and
     * 1031. A non-positive anchor turns trimming off.
     */
    private static void trimStalePoints(final List<LocationPoint> points, final long anchorTime) {
        if (points == null || points.isEmpty() || anchorTime <= 0) {
            return;
        }

        final ArrayList<LocationPoint> toRemove = new ArrayList<>();
        for (int i = points.size() - 1; i >= 0; i--) {
            final LocationPoint point = points.get(i);
            final long delta = point.timestamp - anchorTime;
            if (delta <= 30) {
                break;
            }
            toRemove.add(point);
        }
        if (!toRemove.isEmpty()) {
            points.removeAll(toRemove);
        }
    }
}
