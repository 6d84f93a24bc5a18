/*
 * Runs real single-gesture training sessions and reads back the one sample each stores. The sample
 * shows what the statistics, crash and device-id jobs added to it. A shared helper starts the
 * session and calls a hook between start and the press, so a test can wait for files that start
 * writes or can raise a crash first. Each test then looks at the decoded TrackReport and at the
 * folders in the library's storage directory.
 */
package com.tencent.turingsmi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.MotionEvent;

import com.tencent.turing.CrashDetail;
import com.tencent.turing.ExtraEntry;
import com.tencent.turing.FileUtils;
import com.tencent.turing.JceInputStream;
import com.tencent.turing.TrackReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Statistics, crash and device-id jobs, seen in what a training session stores. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * A subfolder of the library's storage directory, the same one BackendTest reads.
     */
    private static File folder(AppHarness app, String name) {
        return new File(app.activity.getDir("@t1", 0), name);
    }

    private static List<String> names(File folder) {
        String[] names = folder.list();
        // list gives null when the folder does not exist yet, and that becomes an empty list.
        return names == null ? new ArrayList<>() : Arrays.asList(names);
    }

    /** Runs a single-gesture training session for scene 4 and returns the sample it stored. */
    private static TrackReport train(AppHarness app, Runnable beforePress) throws Exception {
        app.turing.initTuringSMI();
        app.turing.start(app.config(GestureType.GESTURETYPE_SINGLE, DataUsageType.DATA_USAGE_TYPE_TRAIN).setScenes(4)
                .setMonitorView(null));
        AppHarness.settle();
        // Runs after start and before the press, so its effects are in place before the sample is
        // built.
        beforePress.run();
        app.press(30, 30, 300);
        app.turing.stop(new StopConfig.Builder());
        AppHarness.advance(50);
        AppHarness.await(() -> !app.results.isEmpty());
        assertEquals(0, app.results.get(0).getCode());
        File[] samples = folder(app, "1/4").listFiles();
        assertEquals(1, samples.length);
        TrackReport sample = new TrackReport();
        // The single stored file is decoded with FileUtils.decode and then read as a TrackReport.
        sample.readFrom(new JceInputStream(FileUtils.decode(samples[0].getAbsolutePath())));
        return sample;
    }

    @Test
    public void initAndStartCountsAreMergedIntoTheSampleAndTheirFilesDeleted() throws Exception {
        AppHarness app = new AppHarness();
        List<String> counted = new ArrayList<>();
        TrackReport sample = train(app, () -> {
            try {
                // Waits for the counter file that start writes in folder "3", then records its
                // name before the press.
                AppHarness.await(() -> !names(folder(app, "3")).isEmpty());
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            counted.addAll(names(folder(app, "3")));
        });
        // The joined counters, in the same ten-field underscore layout as StorageRulesTest: a 1 in
        // the first, second and fourth fields.
        assertEquals("1_1__1______", sample.channel);
        assertTrue(counted.get(0).startsWith("cs_"));
        // The merged counter file is expected to be deleted; await gives that up to ten seconds.
        AppHarness.await(() -> !names(folder(app, "3")).contains(counted.get(0)));
        assertFalse(names(folder(app, "3")).contains(counted.get(0)));
    }

    @Test
    public void crashInATouchHandlerIsTheNextSamplesPayload() throws Exception {
        AppHarness app = new AppHarness();
        TrackReport sample = train(app, () -> {
            try {
                // a second pointer going down at an index the event does not have
                app.touch(MotionEvent.ACTION_POINTER_DOWN | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10);
            } catch (RuntimeException thrownByTheActivityToo) {
                // the activity's own views reject the event as well
            }
            // Lets the crash handling queued on the loopers run before the press.
            AppHarness.settle();
        });
        assertNotNull(sample.payload);
        // The payload holds the crash list as bytes under required tag 4.
        byte[] crashList = new JceInputStream(sample.payload).readBytes(4, true);
        // readList needs one example element to know which type to build.
        ArrayList<CrashDetail> prototype = new ArrayList<>();
        prototype.add(new CrashDetail());
        CrashDetail crash = (CrashDetail) new JceInputStream(crashList).readList(prototype, 0, true).get(0);
        assertTrue(crash.stack.startsWith(crash.exceptionName));
        assertTrue(crash.stack.contains("ReleaseTouchHandler.onTouchEvent"));
        // Folder "2" is empty, so the crash went into the sample instead of staying stored.
        assertEquals(0, names(folder(app, "2")).size());
    }

    @Test
    public void reportsCarryTheDeviceFingerprintAfterInit() throws Exception {
        AppHarness app = new AppHarness();
        // ANDROID_ID is set before train calls initTuringSMI.
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        TrackReport sample = train(app, () -> { });
        String fingerprint = null;
        // If several entries carry this key, the last one wins.
        for (ExtraEntry extra : sample.extras) {
            if ("turingFd".equals(extra.key)) {
                fingerprint = extra.value;
            }
        }
        // Expects exactly sixty-four lowercase hex digits, and shows the value itself if the check
        // fails.
        assertTrue(fingerprint, fingerprint.matches("[0-9a-f]{64}"));
    }
}
