/*
 * Runs the network jobs end to end against the backend server that AppHarness starts. Synchronous
 * and asynchronous requests are checked for their parsed replies and error codes. Identify,
 * training and crash sessions are checked through what the backend received and what the app's
 * result callback heard. The backend records every report it receives, so tests compare against
 * the newest one. The URL property set by each harness decides where requests go until the next
 * harness is built.
 */
package com.tencent.turingsmi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.turing.ConfigResult;
import com.tencent.turing.JceStruct;
import com.tencent.turing.NetworkSender;
import com.tencent.turing.SharksClient;
import com.tencent.turing.TrackReport;
import com.tencent.turing.TuringClient;
import com.tencent.turing.TuringResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.CopyOnWriteArrayList;

/** The backend jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /** What one ISharksCallBack.onFinish received. */
    private static final class Finish implements ISharksCallBack {
        /**
         * Thread-safe, because onFinish can run on another thread while await reads calls.
         */
        final CopyOnWriteArrayList<Object[]> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onFinish(int resultCode, int cmd, int serverCode, int serverStatus, JceStruct response) {
            calls.add(new Object[] {resultCode, cmd, serverCode, serverStatus, response});
        }
    }

    private static TrackReport report() {
        TrackReport report = new TrackReport();
        report.sessionId = "user-2";
        return report;
    }

    /**
     * Sends one async request from a fresh client, waits for the callback and insists on exactly
     * one onFinish call.
     */
    private static Finish request(AppHarness app, int cmd, int seq) throws InterruptedException {
        SharksClient client = new SharksClient();
        client.init(app.activity, 15000);
        Finish finish = new Finish();
        client.request(cmd, seq, report(), new ConfigResult(), finish);
        AppHarness.await(() -> !finish.calls.isEmpty());
        assertEquals(1, finish.calls.size());
        return finish;
    }

    @Test
    public void sendSyncReturnsTheParsedConfigResult() throws Exception {
        AppHarness app = new AppHarness();
        TuringClient.getInstance().init(app.activity, false);
        // Cmd 4211 with seq 14211 is the pair that succeeds here; the reply is parsed into the
        // ConfigResult passed in.
        TuringResult result = TuringClient.getInstance().sendSync(4211, 14211, report(), new ConfigResult(), 15000);
        assertTrue(result.isSuccess());
        ConfigResult config = (ConfigResult) result.getExtra();
        assertEquals("0", config.properties.get("segments"));
        // The newest report the backend received carries the session id set in report().
        assertEquals("user-2", AppHarness.backend.getReports().get(AppHarness.backend.getReports().size() - 1).sessionId);
    }

    @Test
    public void sendAsyncFinishesThroughTheCallback() throws Exception {
        Object[] call = request(new AppHarness(), 4190, 14190).calls.get(0);
        assertEquals(0, call[0]);
        // The callback's second argument, named cmd, holds 14190, the seq that was given to
        // request.
        assertEquals(14190, call[1]);
        assertTrue(call[4] instanceof ConfigResult);
    }

    @Test
    public void replyForAnotherSeqGivesMinus4() throws Exception {
        // The same cmd as the passing pair, but with seq 14190 instead of 14211: the callback gets
        // -4 and a null response.
        Object[] call = request(new AppHarness(), 4211, 14190).calls.get(0);
        assertEquals(-4, call[0]);
        assertNull(call[4]);
    }

    @Test
    public void stoppedServerGivesAnErrorCodeAndTheAppHearsIt() throws Exception {
        AppHarness app = new AppHarness();
        // One successful round trip first, so the later -4 comes from the dead address and not
        // from the client.
        request(app, 4211, 14211);
        int port;
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Stays in force until the next AppHarness is built, since the harness resets this
        // property.
        System.setProperty(NetworkSender.URL_PROPERTY, "http://127.0.0.1:" + port + "/");
        Object[] call = request(app, 4211, 14211).calls.get(0);
        assertEquals(-4, call[0]);
        assertEquals(-4, TuringClient.getInstance().sendSync(4211, 14211, report(), new ConfigResult(), 15000).getResultCode());
    }

    @Test
    public void identifySessionGetsTheComputedLevelAndRatio() throws Exception {
        AppHarness app = new AppHarness();
        app.turing.initTuringSMI();
        app.turing.start(app.config(GestureType.GESTURETYPE_SINGLE, DataUsageType.DATA_USAGE_TYPE_IDENTIFY));
        AppHarness.settle();
        // Presses inside the monitored view: fifteen readings and fifteen moves over 300 ms.
        app.press(30, 30, 300);
        app.turing.stop(new StopConfig.Builder());
        AppHarness.advance(50);
        AppHarness.await(() -> !app.results.isEmpty());
        TrackReport received = AppHarness.backend.getReports().get(AppHarness.backend.getReports().size() - 1);
        int samples = received.segments.get(0).sensorSamples.size();
        int points = received.segments.get(0).batches.get(0).points.size();
        UploadResult.IdentifyResult identify = app.results.get(0).getIdentifyResult();
        assertEquals(0, app.results.get(0).getCode());
        // Level should equal the number of sensor samples the backend received for the segment,
        // and ratio should equal points divided by that number.
        assertEquals(samples, identify.getLevel());
        assertEquals((float) points / samples, identify.getRatio(), 0.0001f);
    }

    @Test
    public void trainSessionStoresASampleThatUploadSamplesSendsAndDeletes() throws Exception {
        AppHarness app = new AppHarness();
        app.turing.initTuringSMI();
        app.turing.start(app.config(GestureType.GESTURETYPE_MULTI, DataUsageType.DATA_USAGE_TYPE_TRAIN).setScenes(9));
        AppHarness.settle();
        // Two 800 ms presses 1200 ms apart, in a multi-gesture training session for scene 9.
        app.press(30, 30, 800);
        AppHarness.advance(1200);
        app.press(60, 30, 800);
        AppHarness.advance(1200);
        app.turing.stop(new StopConfig.Builder());
        AppHarness.advance(50);
        AppHarness.await(() -> !app.results.isEmpty());
        assertEquals(0, app.results.get(0).getCode());
        // A training session reports success with no identify result.
        assertNull(app.results.get(0).getIdentifyResult());
        // The training sample for scene 9 is stored as a single file in folder "1/9".
        File scene = new File(app.activity.getDir("@t1", 0), "1/9");
        assertEquals(1, scene.list().length);

        int before = AppHarness.backend.getReports().size();
        // The upload sends one report, delivers a second result and empties the folder; once
        // nothing is left, a second call returns false.
        assertTrue(app.turing.uploadSamples(9));
        AppHarness.await(() -> app.results.size() == 2);
        assertEquals(0, app.results.get(1).getCode());
        assertEquals(before + 1, AppHarness.backend.getReports().size());
        assertEquals(0, scene.list().length);
        assertFalse(app.turing.uploadSamples(9));
    }

    @Test
    public void reportCrashSendsTheStoredCrashAndDeletesIt() throws Exception {
        AppHarness app = new AppHarness();
        app.turing.initTuringSMI();
        // Returns false while no crash is stored.
        assertFalse(app.turing.reportCrash());
        assertTrue(app.turing.handleCatchException(new IllegalStateException("in the app"), "test"));
        // The exception handed to the library is kept as one file in folder "2".
        File crashes = new File(app.activity.getDir("@t1", 0), "2");
        assertEquals(1, crashes.list().length);
        assertTrue(app.turing.reportCrash());
        AppHarness.await(() -> !app.results.isEmpty());
        assertEquals(0, app.results.get(0).getCode());
        TrackReport sent = AppHarness.backend.getReports().get(AppHarness.backend.getReports().size() - 1);
        // The sent report carries the crash: its first extra holds "crashVal" and its payload is
        // not empty, and the stored file is then deleted.
        assertEquals("crashVal", sent.extras.get(0).value);
        assertTrue(sent.payload.length > 0);
        assertEquals(0, crashes.list().length);
    }
}
