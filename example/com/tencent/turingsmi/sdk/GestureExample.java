package com.tencent.turingsmi.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * An app's multi-gesture identify session under Robolectric: init, start, three presses through
 * the activity's window with accelerometer readings, stop, and what the app's TuringSMIJob gets
 * back from the stand-in backend. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureExample {

    @Test
    public void run() throws Exception {
        AppHarness app = new AppHarness();
        app.turing.initTuringSMI();
        app.turing.start(app.config(GestureType.GESTURETYPE_MULTI, DataUsageType.DATA_USAGE_TYPE_IDENTIFY).setNeedPstn(true));
        AppHarness.settle();
        for (int press = 0; press < 3; press++) {
            app.press(40 + 30 * press, 80, 800);
            AppHarness.advance(1200);
        }
        app.turing.stop(new StopConfig.Builder());
        AppHarness.advance(50);
        AppHarness.await(() -> !app.results.isEmpty());
        for (UploadResult result : app.results) {
            System.out.println("code: " + result.getCode());
            UploadResult.IdentifyResult identify = result.getIdentifyResult();
            if (identify != null) {
                Map<String, String> seen = identify.getProperties();
                System.out.println("level (samples): " + identify.getLevel() + ", ratio (points per sample): " + identify.getRatio());
                System.out.println("segments: " + seen.get("segments") + ", points: " + seen.get("points")
                        + ", samples: " + seen.get("samples") + ", splitting points: " + seen.get("splitingPoints"));
            }
        }
    }
}
