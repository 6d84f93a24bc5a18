/*
 * Turns each call's points and touch samples into a packet and merges consecutive packets into one
 * open segment while they stay close in time. Finished segments move to a pending list. Once three
 * segments are pending, buildSplitPoints folds them into the first segment's report and delivers
 * it. While the engine's monitor is active, whatever is pending is delivered or cleared on each
 * call. currentSegment and pendingSegments carry state from one call to the next.
 */
package com.tencent.turing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects raw points, splits them into logical segments, and forwards the
 * packet once enough segments have been gathered.
 */
public final class SegmentSplitter extends EngineTask {

    public SegmentSplitter(final ModuleContext moduleContext, final BaseEngine engine) {
        super(moduleContext, engine);
    }

    @Override
    public void process(final HashMap<Integer, List<LocationPoint>> rawPoints,
                        final List<SensorSample> rawSamples,
                        final List<SensorValues> accelMags,
                        final DeviceResult deliverer) {
        // On empty input no segment logic runs. With the monitor active, any pending segments are
        // still handed over through dispatch, or code 107 is sent when none exist.
        if (isEmptyData(rawPoints, rawSamples)) {
            if (engine.isMonitorActive()) {
                dispatch(deliverer);
            }
            return;
        }

        // Produce meta for the incoming batch.
        final BatchInfo info = new BatchInfo();
        boolean screenOn = TuringUtil.isScreenOn(mModuleContext.getContext()) == 1;
        boolean screenLocked = screenOn && TuringUtil.getKeyguardState(mModuleContext.getContext()) == 0;
        // screenState is 1 for screen on and 2 for screen off. lockState is 2 only when a
        // lit screen reports keyguard state, otherwise 1.
        info.screenState = screenOn ? 1 : 2;
        info.lockState = screenLocked ? 2 : 1;

        final ArrayList<LocationPoint> flattened = new ArrayList<>();
        if (rawPoints != null && !rawPoints.isEmpty()) {
            for (Map.Entry<Integer, List<LocationPoint>> e : rawPoints.entrySet()) {
                final List<LocationPoint> bucket = e.getValue();
                if (bucket != null && !bucket.isEmpty()) {
                    flattened.addAll(bucket);
                }
            }
        }

        // startTime comes from the first point in the HashMap's iteration order. With no points at
        // all, the uptime clock is read instead.
        if (!flattened.isEmpty()) {
            info.startTime = flattened.get(0).timestamp;
            info.points = new ArrayList<>(flattened);
        } else {
            info.startTime = android.os.SystemClock.uptimeMillis();
        }

        if (rawSamples != null && !rawSamples.isEmpty()) {
            // Sorts the caller's list in place by timestamp before it is packed.
            Collections.sort(rawSamples, new Comparator<SensorSample>() {
                @Override
                public int compare(final SensorSample lhs, final SensorSample rhs) {
                    return (int) (lhs.timestamp - rhs.timestamp);
                }
            });
        }

        final TrackReport packet = buildPacket(info, rawSamples, accelMags);
        if (currentSegment == null) {
                    currentSegment = newSegment(packet);
        } else {
            final long priorTD = currentSegment != null ? currentSegment.getTotalDelta() : 0;
            final long span = TuringUtil.getTimeSpan(packet);

            // gap between the last point of the current segment and the first point of the new packet
            final TrackReport source = currentSegment.getFrame();
            // interval stays 0 unless both frames pass the sample and extras checks. In that case
            // only the combined-duration test can break the segment.
            long interval = 0;
            if (TuringUtil.hasSamples(source) && TuringUtil.hasExtras(source)
                    && TuringUtil.hasSamples(packet) && TuringUtil.hasExtras(packet)) {
                ArrayList<LocationPoint> prevPoints = source.segments.get(0).batches.get(0).points;
                ArrayList<LocationPoint> curPoints = packet.segments.get(0).batches.get(0).points;
                interval = Math.abs(curPoints.get(0).timestamp
                        - prevPoints.get(prevPoints.size() - 1).timestamp);
            }
            // break the segment when the gap or the combined duration is too large
            if (interval > 500 || priorTD + span > 2000) {
                // A segment with a total delta under 600 is dropped rather than queued, so short
                // fragments never reach pendingSegments.
                if (currentSegment.getTotalDelta() < 600) {
                    currentSegment = newSegment(packet);
                } else {
                            pendingSegments.add(currentSegment);
                            currentSegment = newSegment(packet); // start new one after adding to pending list
                }
            } else {
                        currentSegment.accumulate(packet);
                    }
                }

        // buildSplitPoints also empties the list, so the next split needs three new segments.
        final TrackReport splitTrack = pendingSegments.size() < 3 ? null : buildSplitPoints();
        if (splitTrack != null) {
            // The track is delivered either way; the code is 106 instead of 0 when shouldDrop
            // rejects it against the 307200 limit.
            final int code = shouldDrop(splitTrack, 307200) ? 106 : 0;
            deliver(code, splitTrack, deliverer);
                } else if (engine.isMonitorActive()) {
                    // no splitter track, but still need to feed track result to monitor
                    dispatch(deliverer);
                }

                if (engine.isMonitorActive()) {
                    // Empties the list even when dispatch had no deliverer, so on this path
                    // segments do not pile up across calls.
                    clearPending();
                }
            }

    @Override
    public void clearCaches() {
        // Only the pending list is cleared. currentSegment stays open and keeps accumulating.
        if (pendingSegments != null) {
            pendingSegments.clear();
        }
    }

    private static GestureMetrics newSegment(final TrackReport packet) {
        return new GestureMetrics(packet);
    }

            /**
             * Needs at least one pending segment whose first record holds at least one touch
             * sample; otherwise get(0) throws. The first segment's report becomes the result. Its
             * first record gets fresh screen info plus the samples and extras of every later
             * segment. An extras entry lists each segment's first sample time in seconds: starts
             * of 12000, 15500 and 19000 give "12.0-15.5-19.0".
             */
            private TrackReport buildSplitPoints() {
                final GestureMetrics first = pendingSegments.get(0);
                TrackReport track = first.getFrame();
                StringBuilder splitter = new StringBuilder();
        SegmentRecord trackRecord = track.segments.get(0);
                ScreenInfo screeninfo = new ScreenInfo();
        screeninfo.screenWidth = TuringUtil.pxToDp(mModuleContext.getContext(), TuringUtil.getDisplayWidth(mModuleContext.getContext()));
        screeninfo.screenHeight = TuringUtil.pxToDp(mModuleContext.getContext(), TuringUtil.getDisplayHeight(mModuleContext.getContext()));
        final int screenOri = TuringUtil.isPortrait(mModuleContext.getContext());
        // map the device orientation to the value stored in the report
        screeninfo.screenOrientation = screenOri == 0 ? 3 : (screenOri == 1 ? 12 : 0);
        trackRecord.screenInfo = screeninfo;
                splitter.append(toSeconds(trackRecord.sensorSamples.get(0).timestamp));
                for (int i = 1; i < pendingSegments.size(); i++) {
            GestureMetrics currentSeg = pendingSegments.get(i);
            SegmentRecord sr = currentSeg.getFrame().segments.get(0);
            TuringUtil.appendSamples(trackRecord, sr);
            TuringUtil.appendExtras(trackRecord, sr);
                    splitter.append("-").append(toSeconds(sr.sensorSamples.get(0).timestamp));
                }

                if (track.extras == null) {
                    track.extras = new ArrayList<>();
                }

                ExtraEntry entry = new ExtraEntry();
                entry.key = "splitingPoints";
                entry.value = splitter.toString();
                track.extras.add(entry);
                clearPending();
                return track;
            }

            private static double toSeconds(long timeMs) {
                return timeMs / 1000.0;
            }

            private void clearPending() {
                pendingSegments.clear();
            }

    /**
     * Does nothing without a deliverer. Otherwise it builds a report from however many segments
     * are pending, even one, and sends it with code 0, or sends code 107 with a null track when
     * none are pending.
     */
    private void dispatch(DeviceResult deliverer) {
        if (deliverer != null) {
            TrackReport splitTrack = null;
            if (pendingSegments.size() > 0) {
                splitTrack = buildSplitPoints();
            }
            int retcode = splitTrack == null ? 107 : 0;
            deliver(retcode, splitTrack, deliverer);
        }
    }

    /**
     * Finished segments waiting for a split, oldest first. Each one had a total delta of at least
     * 600 when added.
     */
    private List<GestureMetrics> pendingSegments = new ArrayList<>();
    /**
     * The open segment that packets accumulate into; it is null until the first non-empty call.
     */
    private GestureMetrics currentSegment;
}
