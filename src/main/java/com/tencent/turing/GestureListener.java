/*
 * Receives touch samples one call at a time.
 */
package com.tencent.turing;

public interface GestureListener {
    void onTouchData(SensorSample sensorSample);
}
