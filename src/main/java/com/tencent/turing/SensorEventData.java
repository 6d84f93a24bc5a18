/*
 * Reusable holder for up to three axis values and the raw event timestamp.
 */
package com.tencent.turing;

public final class SensorEventData {
    public float[] values = new float[3];
    public long timestamp;
}
