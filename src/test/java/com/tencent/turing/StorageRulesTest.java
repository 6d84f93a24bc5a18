/*
 * Checks the storage layer and its helpers directly under Robolectric: the cap on stored samples
 * per scene, crash details kept once per scene, device queries falling back to default values,
 * merging of counter files, sorting of files by the time in their names, and round trips through
 * TEA encryption and file encoding. Each test builds its own objects, and all of them share only
 * the Robolectric application's storage directory.
 */
package com.tencent.turing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Storage caps, device information and the rules storage rests on. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    @Test
    public void theEleventhSampleOfASceneRemovesTheOldest() throws Exception {
        ModuleContext context = new ModuleContext(RuntimeEnvironment.getApplication(), null);
        for (int i = 0; i < 11; i++) {
            TrackReport sample = new TrackReport();
            sample.sessionId = "s" + i;
            assertTrue(context.getDataStorage().saveScene(3, sample));
            // Both the emulated clock and the real clock move between saves, so each sample gets a
            // later time whichever clock storage reads.
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        Set<String> kept = new HashSet<>();
        for (TrackReport sample : context.getDataStorage().loadScene(3).keySet()) {
            kept.add(sample.sessionId);
        }
        // The cap is read from config rather than written as a number; after eleven saves, s0 is
        // the one removed and s10 stays.
        assertEquals(context.getConfigHolder().getTSConfig().getMaxScenesFiles(), kept.size());
        assertFalse(kept.contains("s0"));
        assertTrue(kept.contains("s10"));
    }

    @Test
    public void aCrashSceneIsStoredOnceWhateverSceneItsNumberBegins() {
        ModuleContext context = new ModuleContext(RuntimeEnvironment.getApplication(), null);
        assertTrue(context.getDataStorage().saveSceneOnce(10, new CrashDetail()));
        // Scene 10 already has a file, yet scene 1 still gets its own, even though "10" begins
        // with 1.
        assertTrue(context.getDataStorage().saveSceneOnce(1, new CrashDetail()));
        // The repeat for scene 1 also reports success but adds no file.
        assertTrue(context.getDataStorage().saveSceneOnce(1, new CrashDetail()));
        // Crash details go to folder "2" whatever scene number they were saved with.
        File folder = new File(context.getContext().getDir(StringTable.get(StringTable.STORAGE_NAME), 0), "2");
        assertEquals(2, folder.list().length);
    }

    @Test
    public void deviceQueriesTakeTheirFallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric each of these queries returns its fallback value rather than real
        // data.
        assertEquals(-1, new DeviceInfoProvider().queryDeviceInfo(app).errorCode);
        TuringUtil.init(app);
        assertEquals("", DeviceInfo.getSystemProperty("ro.build.version.sdk"));
        assertNull(DeviceInfo.getDeviceSerial());
        assertEquals(1, DeviceInfo.getCpuCoreCount());
        assertEquals("", DeviceInfo.getRadioVersion());
        assertEquals("N/A", DeviceInfo.runShellCommand());
        // Clearing reports success and leaves folder "3" in place as a directory.
        assertTrue(new ModuleContext(app, null).getDataStorage().clearDirs());
        assertTrue(new File(app.getDir(StringTable.get(StringTable.STORAGE_NAME), 0), "3").isDirectory());
    }

    @Test
    public void countersMergeCountFilesAndKeepOthersOut() {
        StatisticsCounter counter = new StatisticsCounter();
        assertTrue(counter.mergeFromFile(new File("cs_1"), "1_2"));
        assertTrue(counter.mergeFromFile(new File("cs_2"), "3___7"));
        // Only files named with the "cs_" prefix are merged; this one is refused.
        assertFalse(counter.mergeFromFile(new File("other_3"), "9"));
        // Field-by-field sums over ten underscore-separated fields: 1 + 3 = 4, 2 with an empty
        // field stays 2, an empty field plus another empty one stays empty, and an empty field
        // plus 7 gives 7.
        assertEquals("4_2__7______", counter.joinCounters());
    }

    @Test
    public void filesSortByTheTimeInTheirName() {
        FileTimeComparator comparator = new FileTimeComparator(new FileUtils());
        List<File> files = new ArrayList<>();
        for (String name : new String[] {"1_30", "odd", "1_5", "cs_10", "a_b_1"}) {
            files.add(new File(name));
        }
        // The test pins only the first three places, 5, 10 and 30 in ascending order, so "odd" and
        // "a_b_1" end up after the timed names.
        files.sort(comparator);
        assertEquals("1_5", files.get(0).getName());
        assertEquals("cs_10", files.get(1).getName());
        assertEquals("1_30", files.get(2).getName());
    }

    @Test
    public void teaAndFileCodingRoundTrip() throws Exception {
        byte[] data = "thirteen byte".getBytes(StandardCharsets.UTF_8);
        byte[] key = "a key longer than sixteen bytes".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = TuringUtil.teaEncrypt(data, key);
        // Thirteen plain bytes come out as twenty encrypted ones.
        assertEquals(20, encrypted.length);
        assertArrayEquals(data, TuringUtil.teaDecrypt(encrypted, key));
        assertArrayEquals(data, TuringUtil.teaDecryptChecked(encrypted, key));
        // A wrong key gives bytes that differ from the plain text, or null.
        assertFalse(Arrays.equals(data, TuringUtil.teaDecrypt(encrypted, "another key".getBytes(StandardCharsets.UTF_8))));
        // A 6-byte input decrypts to null.
        assertNull(TuringUtil.teaDecrypt(new byte[6], key));

        File file = File.createTempFile("encoded", ".bin");
        assertTrue(FileUtils.writeBytes(file.getAbsolutePath(), FileUtils.encode(data)));
        assertArrayEquals(data, FileUtils.decode(file.getAbsolutePath()));
        // A path beneath a regular file cannot be written; the failure comes back as false, not as
        // an exception.
        assertFalse(FileUtils.writeBytes(new File(file, "no folder").getAbsolutePath(), data));
        // Empty input encodes to null.
        assertNull(FileUtils.encode(new byte[0]));
    }
}
