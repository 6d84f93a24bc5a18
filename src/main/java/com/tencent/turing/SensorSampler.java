/*
 * Thins one sensor's event stream to a target rate and buffers the points built from the events it
 * keeps. sampleEvent compares each event's uptime-aligned time with the time of the last point
 * passed to addData. It then rejects the event, returns it, or holds it in one reused
 * SensorEventData for comparison with the next event. The caller must build a point from a
 * returned event, pass it to addData, and reset the holder. drain hands out the buffer and empties
 * it.
 */
package com.tencent.turing;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public final class SensorSampler {
    /**
     * Aligned time of the last point given to addData. It stays zero until then, so the first kept
     * event sees a large gap.
     */
    private long lastOutputTime;
    /**
     * The first event, and any event with a non-positive timestamp, is discarded. This flag only
     * records that an event has been seen.
     */
    private boolean firstEventSeen = false;
    private long lastTime = 0;
    /**
     * Sensor ms minus uptime ms. Zero means it has not been measured yet.
     */
    private long timeOffset = 0;
    /**
     * One holder reused for every returned or held event, so callers receive the same object each
     * time.
     */
    private SensorEventData pendingEvent = null;
    private List<LocationPoint> buffer = new ArrayList();
    private Sensor sensor;
    private int frequencyInterval;

    public SensorSampler(Sensor sensor, int freq) {
        this.sensor = sensor;
        // Converts a rate in Hz to an interval in ms by integer division: 50 gives 20 and 3 gives
        // 333. Zero or negative values pass through unchanged and turn thinning off.
        this.frequencyInterval = freq > 0 ? 1000 / freq : freq;
    }

    /**
     * Align sensor timestamp with system uptime.
     * Converts sensor time (nanoseconds since boot) to system time (ms since boot)
     *
     * @param sensorTimeNanos Sensor timestamp in nanoseconds
     * @return Aligned timestamp in milliseconds
     */
    public final long alignTimestamp(long sensorTimeNanos) {
        long sensorTimeMs = sensorTimeNanos / 1000000;
        long uptimeMs = SystemClock.uptimeMillis();
        long drift = sensorTimeMs - uptimeMs - this.timeOffset;
        // Re-measured on first use, or when sensor time runs 1000 ms or more ahead of the stored
        // offset. For example, sensor 5000 ms against uptime 4000 ms gives offset 1000 and returns
        // 4000.
        if (this.timeOffset == 0 || drift >= 1000) {
            this.timeOffset = sensorTimeMs - uptimeMs;
        }
        return sensorTimeMs - this.timeOffset;
    }

    private static SensorEventData copyValues(SensorEvent event, SensorEventData sensorEventData) {
        if (event == null || sensorEventData == null) {
            return null;
        }
        if (event.values != null && event.values.length > 0) {
            sensorEventData.values[0] = event.values[0];
        }
        if (event.values != null && event.values.length > 1) {
            sensorEventData.values[1] = event.values[1];
        }
        if (event.values != null && event.values.length > 2) {
            sensorEventData.values[2] = event.values[2];
        }
        sensorEventData.timestamp = event.timestamp;
        return sensorEventData;
    }

    private SensorEventData getPendingEvent() {
        if (this.pendingEvent == null) {
            this.pendingEvent = new SensorEventData();
        }
        return this.pendingEvent;
    }

    public final SensorEventData sampleEvent(SensorEvent event) {
        if (event == null) {
            return null;
        }
        if (event.timestamp <= 0 || !this.firstEventSeen) {
            this.firstEventSeen = true;
            return null;
        }
        // With no positive interval, every event after the first is copied and returned.
        if (this.frequencyInterval <= 0) {
            return copyValues(event, this.getPendingEvent());
        }
        long alignedTime = this.alignTimestamp(event.timestamp);
        // With an interval of 20, a gap under 15 ms is rejected.
        if ((alignedTime - this.lastOutputTime) < this.frequencyInterval - 5) {
            return null;
        }
        // A gap of exactly 20 is returned at once.
        if (this.frequencyInterval == alignedTime - this.lastOutputTime) {
            return copyValues(event, this.getPendingEvent());
        }
        if (this.pendingEvent != null && this.pendingEvent.timestamp != 0) {
            // keep whichever of the pending and the current event lies closer to the expected sample time
            long expectedTime = this.lastOutputTime + this.frequencyInterval;
            if (Math.abs(expectedTime - this.alignTimestamp(this.getPendingEvent().timestamp)) < Math.abs(expectedTime - alignedTime)) {
                // Returning the held event discards the current one.
                return this.getPendingEvent();
            }
            return copyValues(event, this.getPendingEvent());
        }
        // No event is held: a gap over 25 ms is returned at once.
        if ((alignedTime - this.lastOutputTime) > this.frequencyInterval + 5) {
            return copyValues(event, this.getPendingEvent());
        }
        // A gap of 15 to 25 ms, other than exactly 20, is held and compared against the next
        // event.
        copyValues(event, this.getPendingEvent());
        return null;
    }

    public final void addData(LocationPoint point) {
        if (point != null) {
            this.buffer.add(point);
            // Moving lastOutputTime here is what makes the next sampleEvent measure its gap from
            // this point.
            this.lastOutputTime = point.timestamp;
        }
    }

    /**
     * Always returns a new list that the caller owns, and empties the internal buffer.
     */
    public final List<LocationPoint> drain() {
        if (this.buffer == null || this.buffer.size() <= 0) {
            return new ArrayList();
        }
        ArrayList temp = new ArrayList(this.buffer);
        this.buffer.clear();
        return temp;
    }

    public final int getBufferSize() {
        return this.buffer.size();
    }

    public final Sensor getSensor() {
        return this.sensor;
    }
}
