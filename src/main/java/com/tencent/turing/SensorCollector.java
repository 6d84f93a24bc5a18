/*
 * Registers for a fixed list of Android sensors and turns their events into typed LocationPoint
 * objects that go to a SensorDataListener in batches. start creates one SensorSampler per sensor
 * the device has and registers at the fastest rate on its own worker thread. onSensorChanged lets
 * the sampler thin events to the configured frequency, builds a point, and sends the sampler's
 * buffer once it holds five points. flush sends every buffer regardless of size. stop clears the
 * listener before unregistering the sensors. dispatch and stop both hold the lock around the
 * listener field.
 */
package com.tencent.turing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.SparseArray;

import java.util.List;

public final class SensorCollector extends SwitchableModule implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Sensor callbacks are delivered on this thread's handler, not on the caller's thread.
     */
    private WorkerThread sensorTask = new WorkerThread("sensor_task") {};
    /**
     * Keyed by Android sensor type. It is rebuilt on each start and emptied by stop.
     */
    private final SparseArray<SensorSampler> sensorChannels = new SparseArray();
    private SensorDataListener dataListener;
    private final Object lock = new Object();

    public SensorCollector(ModuleContext moduleContext) {
        super(moduleContext);
    }

    @Override
    public final int getTaskId() {
        return 0;
    }

    @Override
    public final boolean start() {
        int[] sensorCodes = Constants.SENSOR_TYPES;
        // The configured frequency goes to each sampler, which converts it into a minimum gap in
        // ms.
        int frequencyInterval = getModuleContext().getConfigHolder().getTSConfig().getSensorFrequency();
        if (this.sensorManager == null) {
            this.sensorManager = (SensorManager) getModuleContext().getContext().getSystemService(Context.SENSOR_SERVICE);
        }

        // Each start begins with new samplers, so buffers and timing state from an earlier run are
        // gone.
        this.sensorChannels.clear();

        for (int code : sensorCodes) {
            // The gravity sensor is only requested from API 9 and the step counter only from API
            // 19; every other code is always tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || code != Sensor.TYPE_GRAVITY) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || code != Sensor.TYPE_STEP_COUNTER) {
                    Sensor hwSensor = this.sensorManager.getDefaultSensor(code);
                    // Sensor types the device lacks get no sampler and no registration.
                    if (hwSensor != null) {
                        SensorSampler channel = new SensorSampler(hwSensor, frequencyInterval);
                        this.sensorChannels.put(code, channel);
                        // Thinning to the configured frequency is done by SensorSampler, not by the
                        // system.
                        this.sensorManager.registerListener(this, hwSensor, SensorManager.SENSOR_DELAY_FASTEST, this.sensorTask.getHandler());
                    }
                }
            }
        }

        // Reports success even when no sensor was found.
        return true;
    }

    @Override
    public final boolean flush() {
        if (this.sensorChannels.size() <= 0) {
            return true;
        }
        // Sends each buffer even when it holds fewer than five points. Empty lists are skipped by
        // dispatch.
        for (int i = 0; i < this.sensorChannels.size(); i++) {
            SensorSampler channel = this.sensorChannels.valueAt(i);
            if (channel != null) {
                this.dispatch(channel.drain());
            }
        }
        return true;
    }

    @Override
    public final boolean stop() {
        // Once this runs, any later dispatch finds no listener and delivers nothing.
        synchronized (this.lock) {
            this.dataListener = null;
        }
        if (this.sensorManager == null || this.sensorChannels.size() <= 0) {
            return true;
        }
        for (int i = 0; i < this.sensorChannels.size(); ++i) {
            Sensor sensor;
            SensorSampler channel = this.sensorChannels.valueAt(i);
            // Samplers without a sensor are skipped.
            if (channel == null || null == (sensor = channel.getSensor())) continue;
            this.sensorManager.unregisterListener(this, sensor);
        }
        this.sensorChannels.clear();
        return true;
    }

    @Override
    public final void attachListener(Listener listener) {
        // Only a SensorDataListener is taken. Any other listener kind leaves the current one
        // unchanged.
        if (listener instanceof SensorDataListener) {
            this.dataListener = (SensorDataListener) listener;
        }
    }

    public final void onSensorChanged(SensorEvent sensorEvent) {
        try {
            int type = sensorEvent.sensor.getType();
            // Events for a type with no sampler are ignored, for example after stop has emptied
            // the map.
            SensorSampler channel = this.sensorChannels.get(type);
            if (channel == null) {
                return;
            }
            // Null means the sampler rejected the event or is holding it back.
            SensorEventData sampled = channel.sampleEvent(sensorEvent);
            if (sampled != null) {
                LocationPoint point = null;
                // Maps each Android type to an internal code: accelerometer 0, light 1, gyroscope
                // 2, proximity 3, gravity 4, magnetic field 5, step counter 6.
                switch (type) {
                    case Sensor.TYPE_ACCELEROMETER:
                        point = new LocationPoint();
                        setSensorType(point, 0);
                        // Divides by 9.8 to express acceleration in g, so 9.8 m/s² becomes 1.0.
                        setValueX(point, sampled.values[0] / 9.8f);
                        setValueY(point, sampled.values[1] / 9.8f);
                        setValueZ(point, sampled.values[2] / 9.8f);
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        point = new LocationPoint();
                        setSensorType(point, 5);
                        setValueX(point, sampled.values[0]);
                        setValueY(point, sampled.values[1]);
                        setValueZ(point, sampled.values[2]);
                        break;
                    case Sensor.TYPE_LIGHT:
                        point = new LocationPoint();
                        setSensorType(point, 1);
                        setValueX(point, sampled.values[0]);
                        break;
                    case Sensor.TYPE_PROXIMITY:
                        point = new LocationPoint();
                        setSensorType(point, 3);
                        setValueX(point, sampled.values[0]);
                        break;
                    case Sensor.TYPE_GYROSCOPE:
                        point = new LocationPoint();
                        setSensorType(point, 2);
                        setValueX(point, sampled.values[0]);
                        setValueY(point, sampled.values[1]);
                        setValueZ(point, sampled.values[2]);
                        break;
                    case Sensor.TYPE_GRAVITY:
                        point = new LocationPoint();
                        setSensorType(point, 4);
                        setValueX(point, sampled.values[0] / 9.8f);
                        setValueY(point, sampled.values[1] / 9.8f);
                        // Gravity z is negated as well as scaled, unlike accelerometer z.
                        setValueZ(point, -sampled.values[2] / 9.8f);
                        break;
                    case Sensor.TYPE_STEP_COUNTER:
                        point = new LocationPoint();
                        setSensorType(point, 6);
                        setValueX(point, sampled.values[0]);
                        break;
                }
                if (point != null) {
                    // The point time is the event time shifted onto the uptime clock in ms.
                    // addData then records it as the sampler's last output time.
                    point.timestamp = channel.alignTimestamp(sampled.timestamp);
                    channel.addData(point);
                    // Points are sent in batches of five. A remainder waits for later events or a
                    // flush.
                    if (channel.getBufferSize() >= 5) {
                        this.dispatch(channel.drain());
                    }
                }
                // sampled is the sampler's reused pendingEvent. A timestamp of 0 marks it
                // empty, so the next event is not compared against one already emitted.
                if (sampled != null) {
                    sampled.values[0] = Float.NaN;
                    sampled.values[1] = Float.NaN;
                    sampled.values[2] = Float.NaN;
                    sampled.timestamp = 0;
                }
            }
        } catch (Throwable t) {
            // Any failure while handling an event goes to the crash handler instead of escaping
            // onto the sensor thread.
            getModuleContext().getCrashHandler().handleCatchException(t, "onSensorChanged");
        }
    }

    /**
     * These setters tolerate null, though each call here passes a point created just before it.
     */
    private static void setSensorType(LocationPoint point, int type) {
        if (point == null) {
            return;
        }
        point.type = type;
    }

    private static void setValueX(LocationPoint point, float f) {
        if (point == null) {
            return;
        }
        point.x = f;
    }

    private static void setValueY(LocationPoint point, float f) {
        if (point == null) {
            return;
        }
        point.y = f;
    }

    private static void setValueZ(LocationPoint point, float f) {
        if (point == null) {
            return;
        }
        point.z = f;
    }

    /**
     * Holding the lock means stop cannot clear the listener partway through a delivery. Null or
     * empty lists are not delivered.
     */
    private void dispatch(List<LocationPoint> points) {
        synchronized (this.lock) {
            if (this.dataListener != null && points != null && !points.isEmpty()) {
                this.dataListener.onSensorData(points);
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
