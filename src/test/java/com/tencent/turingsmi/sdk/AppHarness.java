/*
 * Drives the library the way an app would: it builds an activity with a 200 x 200 monitored view
 * and registers accelerometer, gyroscope and gravity sensors. Only then does it create the library
 * object with itself as the receiver for upload results. Tests send touches through the activity's
 * window and accelerometer readings through the emulated sensor manager. They push time forward
 * with advance, which moves the emulated clock and then drains every looper. One backend server is
 * shared by every harness in the run, and each new harness points the library's URL property back
 * at it.
 */
package com.tencent.turingsmi.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.turing.NetworkSender;
import com.tencent.turing.stub.BackendStub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the app: an activity whose monitored view fills its top-left 200 x 200 px, the library's
 * job receiver, touches sent through the window and sensor events through the sensor manager.
 */
final class AppHarness implements TuringSMIJob {
    /**
     * Started once, then shared by every harness and test in the run.
     */
    static BackendStub backend;

    /**
     * A thread-safe list, because results can arrive off the test thread while await is polling
     * it.
     */
    final List<UploadResult> results = new CopyOnWriteArrayList<>();
    final Activity activity;
    final View monitored;
    final TuringSMI turing;
    private final ShadowSensorManager sensors;
    private final Sensor accelerometer;

    AppHarness() throws Exception {
        if (backend == null) {
            backend = BackendStub.start();
        }
        // Set on every construction, so a new harness undoes any other URL an earlier test put in
        // place.
        System.setProperty(NetworkSender.URL_PROPERTY, backend.getUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        monitored = new View(activity);
        root.addView(monitored, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        sensors = shadowOf((SensorManager) activity.getSystemService("sensor"));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensors are added before the library object exists, so it can find them when it is
        // built.
        sensors.addSensor(accelerometer);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        settle();
        turing = new TuringSMI(activity.getApplicationContext(), this);
    }

    @Override
    public void onResult(UploadResult result) {
        results.add(result);
    }

    StartConfig.Builder config(GestureType gesture, DataUsageType usage) {
        return new StartConfig.Builder().setGestureType(gesture).setDataUsageType(usage).setUniqueId("user-1")
                .setScenes(7).setMonitorActivity(activity).setMonitorView(monitored);
    }

    /** Runs every looper until nothing is due, a few rounds, since threads hand work on. */
    static void settle() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Polls for up to ten seconds of real time, settling loopers between 20 ms sleeps. On timeout
     * it returns quietly and leaves the caller's assertions to fail.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
            Thread.sleep(20);
        }
    }

    /** A touch at (x, y) px from the monitored view's top-left corner. */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        int[] origin = new int[2];
        // The view's corner on screen, so x and y stay relative to the view wherever the window
        // puts it.
        monitored.getLocationOnScreen(origin);
        MotionEvent event = MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0);
        // Sent through the decor view, so the activity's whole view tree sees the event just as a
        // real touch would.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** One accelerometer reading stamped with the current uptime. */
    void sense(float x, float y, float z) {
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z})
                .setTimestamp(SystemClock.uptimeMillis() * 1000000L).build();
        sensors.sendSensorEventToListeners(event);
    }

    /** A press at (x, y) held for the given time, with a sensor reading every 20 ms. */
    void press(float x, float y, long millis) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // For a 300 ms press, t runs 0, 20 … 280: fifteen steps, each with 20 ms of clock, one
        // reading and one move one pixel further right, and the up lands at x + 15.
        for (long t = 0; t < millis; t += 20) {
            advance(20);
            sense(0.1f * t, 9.8f, 0.5f);
            touch(MotionEvent.ACTION_MOVE, x + t / 20f, y);
        }
        touch(MotionEvent.ACTION_UP, x + millis / 20f, y);
        settle();
    }
}
