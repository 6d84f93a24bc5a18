/*
 * Wraps a window callback so that before each touch reaches the wrapped callback, the event and
 * the stored activity name go to the listener's onActivityTouch.
 */
package com.tencent.turing;

import android.view.MotionEvent;
import android.view.Window;

final class ActivityTouchCallback extends WindowCallbackWrapper {
    private DeviceResult touchListener;
    private String activityName;

    public ActivityTouchCallback(Window.Callback callback, DeviceResult touchListener, String activityName) {
        super(callback);
        this.touchListener = touchListener;
        this.activityName = activityName;
    }

    @Override
    final void onPreTouch(MotionEvent event) {
        this.touchListener.onActivityTouch(this.activityName, event);
    }
}
