/*
 * Receives sensor points in batches drained from the per-sensor samplers.
 */
package com.tencent.turing;

import java.util.List;

public interface SensorDataListener extends Listener {
    void onSensorData(List<LocationPoint> points);
}
