package com.tencent.turingsmi.sdk;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuringSMITest {

    @Test
    public void singleGestureSessionDeliversOneReport() throws Exception {
        AppHarness app = new AppHarness();
        app.turing.initTuringSMI();
        app.turing.start(app.config(GestureType.GESTURETYPE_SINGLE, DataUsageType.DATA_USAGE_TYPE_IDENTIFY).setNeedPstn(true));
        AppHarness.settle();
        for (int i = 0; i < 10; i++) { AppHarness.advance(20); app.sense(1, 9.8f, 0); }
        app.press(50, 60, 400);
        app.turing.stop(new StopConfig.Builder());
        AppHarness.advance(50);
        AppHarness.await(() -> !app.results.isEmpty());
        System.out.println("RESULTS " + app.results.size() + " code=" + (app.results.isEmpty() ? null : app.results.get(0).getCode()));
        if (!app.results.isEmpty() && app.results.get(0).getIdentifyResult() != null) {
            System.out.println("ID " + app.results.get(0).getIdentifyResult().getLevel() + " " + app.results.get(0).getIdentifyResult().getRatio() + " " + app.results.get(0).getIdentifyResult().getProperties());
        }
        assertEquals(1, app.results.size());
    }

    @Test
    public void noTouches() throws Exception {
        AppHarness app = new AppHarness();
        app.turing.initTuringSMI();
        app.turing.start(app.config(GestureType.GESTURETYPE_SINGLE, DataUsageType.DATA_USAGE_TYPE_IDENTIFY));
        AppHarness.settle();
        app.turing.stop(new StopConfig.Builder());
        AppHarness.advance(50);
        AppHarness.await(() -> !app.results.isEmpty());
        System.out.println("RESULTS2 " + app.results.size() + " code=" + (app.results.isEmpty() ? null : app.results.get(0).getCode()));
        assertEquals(107, app.results.get(0).getCode());
    }
}
