/*
 * Runs the gesture-session lifecycle under Robolectric at xhdpi, then checks both the result the
 * callback delivered and the TrackReport the backend stub decoded. Most tests go through session:
 * it initialises, starts, feeds ten sensor readings and a given number of presses, stops, and
 * waits for exactly one result. The report it returns is the newest one the backend received
 * during that call, or null if none arrived. The reset and missing-context tests drive the calls
 * directly.
 */
package com.tencent.turingsmi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.turing.ExtraEntry;
import com.tencent.turing.SensorSample;
import com.tencent.turing.TrackReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The gesture session jobs, run as an app runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TuringSMITest {

    private static TrackReport session(AppHarness app, StartConfig.Builder config, int presses) throws Exception {
        // The backend is static and shared by every harness, so the count is taken first; only a
        // report added after this point belongs to this session.
        int before = AppHarness.backend.getReports().size();
        app.turing.initTuringSMI();
        assertTrue(app.turing.start(config));
        AppHarness.settle();
        // Ten sensor readings 20 ms apart, so 200 ms of sensor data goes in before any touch.
        for (int i = 0; i < 10; i++) {
            AppHarness.advance(20);
            app.sense(1, 9.8f, 0);
        }
        for (int i = 0; i < presses; i++) {
            // With three presses they land at x 50, 70 and 90, each followed by 1200 ms of idle
            // time.
            app.press(50 + 20 * i, 60, 700);
            AppHarness.advance(1200);
        }
        app.turing.stop(new StopConfig.Builder());
        AppHarness.advance(50);
        // The result is delivered asynchronously, so the test waits for it first; asserting the
        // size afterwards catches a second callback.
        AppHarness.await(() -> !app.results.isEmpty());
        assertEquals(1, app.results.size());
        List<TrackReport> reports = AppHarness.backend.getReports();
        // Null when no report reached the backend, as in the zero-press case that ends with code
        // 107.
        return reports.size() > before ? reports.get(reports.size() - 1) : null;
    }

    /**
     * Scans the extras in order and returns the first match's value, or null if the key is absent.
     */
    private static String extra(TrackReport report, String key) {
        for (ExtraEntry entry : report.extras) {
            if (key.equals(entry.key)) {
                return entry.value;
            }
        }
        return null;
    }

    @Test
    public void singleGestureDeliversTouchSamplesInDpAndSensorPoints() throws Exception {
        AppHarness app = new AppHarness();
        TrackReport report = session(app, app.config(GestureType.GESTURETYPE_SINGLE, DataUsageType.DATA_USAGE_TYPE_IDENTIFY)
                .setNeedPstn(true), 1);
        assertEquals(0, app.results.get(0).getCode());
        assertEquals(1, report.segments.size());
        List<SensorSample> samples = report.segments.get(0).sensorSamples;
        assertEquals(1, samples.get(0).eventType);
        assertEquals(3, samples.get(samples.size() - 1).eventType);
        // xhdpi: 2 px per dp
        int[] origin = new int[2];
        app.monitored.getLocationOnScreen(origin);
        // Worked example: with the view origin at (100, 200) screen px, the press at (50, 60)
        // gives 150 / 2 = 75 dp and 260 / 2 = 130 dp.
        assertEquals((origin[0] + 50) / 2f, samples.get(0).valueX, 0.01f);
        assertEquals((origin[1] + 60) / 2f, samples.get(0).valueY, 0.01f);
        assertTrue(report.segments.get(0).batches.get(0).points.size() > 30);
        assertEquals("user-1", report.sessionId);
        assertEquals(7, report.scenes);
    }

    @Test
    public void positionsAreHiddenWithoutNeedPosition() throws Exception {
        AppHarness app = new AppHarness();
        TrackReport report = session(app, app.config(GestureType.GESTURETYPE_SINGLE, DataUsageType.DATA_USAGE_TYPE_IDENTIFY), 1);
        // Without setNeedPstn the sample still exists, but its x arrives as NaN instead of a
        // position.
        assertTrue(Float.isNaN(report.segments.get(0).sensorSamples.get(0).valueX));
    }

    @Test
    public void multiGestureMergesSeparatedPressesWithSplittingPoints() throws Exception {
        AppHarness app = new AppHarness();
        TrackReport report = session(app, app.config(GestureType.GESTURETYPE_MULTI, DataUsageType.DATA_USAGE_TYPE_IDENTIFY), 3);
        assertEquals(0, app.results.get(0).getCode());
        String splits = extra(report, "splitingPoints");
        // At least two dash-separated numbers, such as 1.2-3.4; the value is the failure message.
        // The backend copies the report's extras into the result's properties, so both must hold
        // the same string.
        assertTrue(splits, splits.matches("[0-9.]+(-[0-9.]+)+"));
        assertEquals(app.results.get(0).getIdentifyResult().getProperties().get("splitingPoints"), splits);
    }

    @Test
    public void sessionWithoutTouchesGives107() throws Exception {
        AppHarness app = new AppHarness();
        assertNull(session(app, app.config(GestureType.GESTURETYPE_SINGLE, DataUsageType.DATA_USAGE_TYPE_IDENTIFY), 0));
        assertEquals(107, app.results.get(0).getCode());
    }

    @Test
    public void resetDiscardsTheSessionsData() throws Exception {
        AppHarness app = new AppHarness();
        app.turing.initTuringSMI();
        app.turing.start(app.config(GestureType.GESTURETYPE_SINGLE, DataUsageType.DATA_USAGE_TYPE_IDENTIFY));
        AppHarness.settle();
        app.press(50, 60, 300);
        // The press made before reset is discarded, so stop sees no touches and gives 107, as a
        // session without presses does.
        assertTrue(app.turing.reset());
        AppHarness.settle();
        app.turing.stop(new StopConfig.Builder());
        AppHarness.advance(50);
        AppHarness.await(() -> !app.results.isEmpty());
        assertEquals(107, app.results.get(0).getCode());
    }

    @Test
    public void startWithoutContextThrows104() {
        // With a null context, start throws at once rather than returning false.
        TuringSMI turing = new TuringSMI(null, result -> { });
        try {
            turing.start(new StartConfig.Builder());
            fail();
        } catch (TuringSMIException e) {
            assertEquals(104, e.getErrorCode());
        }
    }
}
