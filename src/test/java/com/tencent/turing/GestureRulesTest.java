/*
 * Checks the gesture pipeline's rules one class at a time under Robolectric: how the data handler
 * orders touch samples, how the splitters cut timed point streams into segments and report them,
 * how the sensor sampler thins events, and what the two touch handlers filter. Splitters pass
 * their outcome to a recording DeviceResult. Its codes and reports lists grow in step, so index i
 * of both belongs to one forwarded result. Every engine built here reads the one shared config
 * builder, so a test that changes the builder before building a splitter changes what that
 * splitter sees.
 */
package com.tencent.turing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules the gesture session rests on: sorting, splitting, thinning and touch filtering. */
@RunWith(RobolectricTestRunner.class)
public class GestureRulesTest {
    private ModuleContext context;
    private StartConfig.Builder config;
    private final List<Integer> codes = new ArrayList<>();
    private final List<TrackReport> reports = new ArrayList<>();
    /**
     * Records every forwardMasterData call, so codes.get(i) and reports.get(i) always come from
     * the same call.
     */
    private final DeviceResult deliverer = new DeviceResult() {
        @Override
        public void forwardMasterData(int code, TrackReport report) {
            codes.add(code);
            reports.add(report);
        }
    };

    @Before
    public void setUp() {
        context = new ModuleContext(RuntimeEnvironment.getApplication(), null);
        // Built only for what its constructor does with the context; the object is not kept.
        new TuringAsyncWorker(context, "test", 1);
        // Multi-gesture is the default; the single-gesture test switches this same builder before
        // it builds its splitter.
        config = new StartConfig.Builder().setGestureType(GestureType.GESTURETYPE_MULTI);
    }

    /**
     * A bare engine with no modules, whose isMonitorActive answer is fixed by the argument.
     */
    private BaseEngine engine(final boolean monitorActive) {
        return new BaseEngine("test_engine", context, new ModuleHost() {
            @Override
            protected void registerModules() {
            }
        }) {
            {
                // Hands over the builder itself, so changes made later through config still reach
                // the engine.
                startConfig = config;
            }

            @Override
            public boolean isMonitorActive() {
                return monitorActive;
            }
        };
    }

    /**
     * Event types match what the touch handlers emit in the last test: 1 for a down, 2 for a move,
     * 3 for an up.
     */
    private static SensorSample sample(int type, long timestamp, int sequence) {
        SensorSample sample = new SensorSample();
        sample.eventType = type;
        sample.timestamp = timestamp;
        sample.sequence = sequence;
        return sample;
    }

    /** Sensor points every 20 ms over [start, end] and one touch sample 10 ms after start. */
    private static void feed(EngineTask task, long start, long end, DeviceResult deliverer) {
        List<LocationPoint> points = new ArrayList<>();
        // The end is inclusive: [1000, 1700] gives 36 points, [1800, 2000] gives 11 and [0, 300]
        // gives 16.
        for (long t = start; t <= end; t += 20) {
            LocationPoint point = new LocationPoint();
            point.timestamp = t;
            points.add(point);
        }
        HashMap<Integer, List<LocationPoint>> byType = new HashMap<>();
        byType.put(0, points);
        List<SensorSample> samples = new ArrayList<>();
        // This touch sample's time, start + 10, is what later appears in splitingPoints.
        samples.add(sample(1, start + 10, 1));
        task.process(byType, samples, null, deliverer);
    }

    @Test
    public void sensorItemCollisionsAreResolvedAgainstTheLastItem() {
        GestureDataHandler handler = new GestureDataHandler(context);
        SensorSample up = sample(3, 1000, 1);
        SensorSample replacing = sample(2, 3000, 3);
        // Traced: the up at 1000 shares the first down's time and sequence and becomes 1001; the
        // move at 2000 lands on the down at 2000 and is dropped; the second move at 3000 is
        // replaced by the identical one that follows, leaving four items.
        SensorSample[] feed = {sample(1, 1000, 1), up, sample(1, 2000, 2), sample(2, 2000, 2), sample(2, 3000, 3), replacing};
        for (SensorSample item : feed) {
            handler.dispatchData(11, item);
        }
        List<SensorSample> items = handler.getCache().getSensorItems();
        // an up on a down's key moves 1 ms on, a move on a down is dropped, anything else replaces
        assertEquals(4, items.size());
        assertSame(up, items.get(1));
        assertEquals(1001, up.timestamp);
        assertEquals(1, items.get(2).eventType);
        assertSame(replacing, items.get(3));
    }

    @Test
    public void segmentsSplitOnGapsDropShortOnesAndMergeInThrees() {
        SegmentSplitter splitter = new SegmentSplitter(context, engine(false));
        feed(splitter, 0, 300, deliverer);        // too short: dropped when the gap closes it
        feed(splitter, 1000, 1700, deliverer);
        feed(splitter, 1800, 2000, deliverer);    // 100 ms gap: joins the segment before
        // The 1000 ms gap before this feed and the 800 ms gap before the next one each end a
        // segment, so the next feed leaves three segments pending.
        feed(splitter, 3000, 3700, deliverer);
        feed(splitter, 4500, 5200, deliverer);
        assertEquals(0, codes.size());
        feed(splitter, 6000, 6100, deliverer);    // closes the third pending segment
        assertEquals(1, codes.size());
        assertEquals(0, (int) codes.get(0));
        TrackReport merged = reports.get(0);
        // The joined 1000 to 2000 run gives 47 points, plus 36 and 36; all of them land in the
        // first batch of one segment.
        assertEquals(36 + 11 + 36 + 36, merged.segments.get(0).batches.get(0).points.size());
        // One touch sample for each kept feed call, at 1010, 1810, 3010 and 4510.
        assertEquals(4, merged.segments.get(0).sensorSamples.size());
        ExtraEntry split = merged.extras.get(0);
        assertEquals("splitingPoints", split.key);
        // The touch samples that start the three segments, at 1010, 3010 and 4510 ms, written in
        // seconds with two decimals.
        assertEquals("1.01-3.01-4.51", split.value);
    }

    @Test
    public void aStoppedMonitorFlushesPendingSegmentsOr107() {
        SegmentSplitter splitter = new SegmentSplitter(context, engine(true));
        // With nothing pending and an engine whose monitor reads as active, an empty call is
        // expected to forward 107 and no report.
        splitter.process(new HashMap<>(), new ArrayList<>(), null, deliverer);
        assertEquals(107, (int) codes.get(0));
        assertNull(reports.get(0));
    }

    @Test
    public void singleGestureRejectsLongSpansAndTrimsLatePoints() {
        // Changes the shared builder, which engine(false) below passes on, so this splitter works
        // on single gestures with a 1000 ms limit.
        config.setGestureType(GestureType.GESTURETYPE_SINGLE).setMaxDuration(1000);
        SingleSegmentSplitter splitter = new SingleSegmentSplitter(context, engine(false));
        HashMap<Integer, List<LocationPoint>> byType = new HashMap<>();
        List<LocationPoint> points = new ArrayList<>();
        // 1031 after 1040 puts the points out of order.
        for (long t : new long[] {990, 1020, 1040, 1031}) {
            LocationPoint point = new LocationPoint();
            point.timestamp = t;
            points.add(point);
        }
        byType.put(0, points);
        List<SensorSample> samples = new ArrayList<>();
        // A down at 400 and an up at 1000 make a 600 ms press, under the limit.
        samples.add(sample(1, 400, 1));
        samples.add(sample(3, 1000, 1));
        splitter.process(byType, samples, null, deliverer);
        assertEquals(0, (int) codes.get(0));
        List<LocationPoint> kept = reports.get(0).segments.get(0).batches.get(0).points;
        // Only two points survive and the later one is 1020, so 1040 and 1031, both past the up at
        // 1000, are cut while 1020 is kept.
        assertEquals(2, kept.size());
        assertEquals(1020, kept.get(1).timestamp);

        // With the down moved to 0 the press reaches the full 1000 ms limit, and the same points
        // now get code 105.
        samples.set(0, sample(1, 0, 1));
        splitter.process(byType, samples, null, deliverer);
        assertEquals(105, (int) codes.get(1));
    }

    @Test
    public void samplerThinsEventsToTheConfiguredRate() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A rate of 50 gives slots 1000 / 50 = 20 ms apart, which fits the kept 20 and 40 and the
        // slot at 60.
        SensorSampler sampler = new SensorSampler(sensor, 50);
        long base = SystemClock.uptimeMillis();
        // the sensor clock runs 5 s ahead of uptime
        long[] offsets = {0, 20, 30, 40, 58, 63};
        List<Long> kept = new ArrayList<>();
        for (long offset : offsets) {
            // Moves uptime to exactly base + offset, so each event arrives at its own offset.
            ShadowSystemClock.advanceBy(Duration.ofMillis(base + offset - SystemClock.uptimeMillis()));
            SensorEventData out = sampler.sampleEvent(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] {offset, 0, 0}).setTimestamp((base + offset + 5000) * 1000000L).build());
            if (out != null) {
                LocationPoint point = new LocationPoint();
                // Each event that gets through is stamped with the aligned time and fed back
                // through addData before the next event arrives.
                point.timestamp = sampler.alignTimestamp(out.timestamp);
                sampler.addData(point);
                kept.add((long) out.values[0]);
                out.timestamp = 0;
            }
        }
        // the first event is never sent, 30 is too early, 58 is held and beats 63 for slot 60
        assertEquals(List.of(20L, 40L, 58L), kept);
    }

    /**
     * Builds an event with count pointers, ids 0 to count − 1, all at (0, 0).
     */
    private static MotionEvent pointers(int action, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aSingleGesturePressStartsAgainAfterACancelAndNeedsNoHost() {
        final int[] starts = {0};
        ReleaseTouchHandler handler = new ReleaseTouchHandler(context, new DeviceResult() {
            @Override
            public StartConfig.Builder getStartConfig() {
                return config;
            }

            @Override
            public boolean isRunning() {
                return true;
            }

            @Override
            public boolean onStart() {
                starts[0]++;
                return true;
            }
        });
        // A pointer-down for index 1, carried in the action's pointer-index bits.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int[][] touches = {{MotionEvent.ACTION_DOWN, 1}, {secondDown, 2}, {MotionEvent.ACTION_CANCEL, 2}, {MotionEvent.ACTION_DOWN, 1}};
        for (int[] touch : touches) {
            handler.handleTouch(pointers(touch[0], touch[1]), new EmptyDeviceResult(), new EmptyDeviceResult());
        }
        // Four events give exactly two onStart calls, with the down after the cancel starting a
        // press again.
        assertEquals(2, starts[0]);

        final List<SensorSample> emitted = new ArrayList<>();
        // With a null host the handler still passes a down to the first DeviceResult as one
        // sample.
        new ReleaseTouchHandler(context, null).handleTouch(pointers(MotionEvent.ACTION_DOWN, 1), new DeviceResult() {
            @Override
            public void onGestureSample(SensorSample sample) {
                emitted.add(sample);
            }
        }, new EmptyDeviceResult());
        assertEquals(1, emitted.size());
    }

    @Test
    public void touchesCountOnlyFromADownInsideTheMonitoredView() {
        View view = new View(RuntimeEnvironment.getApplication());
        // Lays the view out over 100 to 300 on both axes; it is never attached to a window.
        view.layout(100, 100, 300, 300);
        config.setMonitorView(view);
        final List<SensorSample> emitted = new ArrayList<>();
        PressTouchHandler handler = new PressTouchHandler(context, new DeviceResult() {
            @Override
            public StartConfig.Builder getStartConfig() {
                return config;
            }
        });
        DeviceResult collector = new DeviceResult() {
            @Override
            public void onGestureSample(SensorSample sample) {
                emitted.add(sample);
            }
        };
        int[][] touches = {
                {MotionEvent.ACTION_DOWN, 350, 350}, {MotionEvent.ACTION_MOVE, 150, 150}, {MotionEvent.ACTION_UP, 150, 150},
                {MotionEvent.ACTION_DOWN, 150, 150}, {MotionEvent.ACTION_MOVE, 400, 400}, {MotionEvent.ACTION_UP, 400, 400},
                {MotionEvent.ACTION_MOVE, 150, 150}};
        for (int[] touch : touches) {
            MotionEvent event = MotionEvent.obtain(0, 0, touch[0], touch[1], touch[2], 0);
            handler.handleTouch(event, collector, new EmptyDeviceResult());
        }
        // The down at 350 is outside, so its move and up are ignored even though the move is
        // inside. The down at 150 is inside, so its move and up count even at 400. The last move
        // has no down before it.
        assertEquals(3, emitted.size());
        assertEquals(1, emitted.get(0).eventType);
        assertEquals(2, emitted.get(1).eventType);
        assertEquals(3, emitted.get(2).eventType);
    }
}
