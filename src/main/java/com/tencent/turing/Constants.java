package com.tencent.turing;

public final class Constants {
    /**
     * Sensor types SensorCollector listens to and converts: accelerometer, magnetic field,
     * gyroscope, light, proximity, gravity and step counter.
     */
    public static final int[] SENSOR_TYPES = {1, 2, 4, 5, 8, 9, 19};

    private Constants() {
    }
}
