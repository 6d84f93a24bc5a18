/*
 * Merges consecutive track reports into the first one. Each accumulate call appends the samples
 * and extras of the new report's first segment onto the held frame's first segment, and adds the
 * new report's time span to a running total.
 */
package com.tencent.turing;

public final class GestureMetrics {
    private TrackReport frame;
    private long totalDelta;

    public GestureMetrics(TrackReport frame) {
        this.frame = frame;
        totalDelta = TuringUtil.getTimeSpan(frame);
    }

    public final void accumulate(TrackReport thisFrame) {
        SegmentRecord left = frame.segments.get(0);
        SegmentRecord toAppend = thisFrame.segments.get(0);
        TuringUtil.appendSamples(left, toAppend);
        TuringUtil.appendExtras(left, toAppend);
        totalDelta += TuringUtil.getTimeSpan(thisFrame);
    }

    public final TrackReport getFrame() {
        return frame;
    }

    public final long getTotalDelta() {
        return totalDelta;
    }
}
