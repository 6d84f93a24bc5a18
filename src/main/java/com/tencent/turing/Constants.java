/*
 * Holds the fixed list of Android sensor type ids used for sensor collection; the class has no
 * instances.
 */
package com.tencent.turing;

import android.hardware.Sensor;

public final class Constants {
    /**
     * Sensor types SensorCollector listens to and converts.
     */
    public static final int[] SENSOR_TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_STEP_COUNTER};

    private Constants() {
    }
}
