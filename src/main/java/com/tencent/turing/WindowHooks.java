package com.tencent.turing;

import android.app.Activity;
import android.view.Window;

public class WindowHooks {
    public int tag;
    public byte marker;

    /**
     * Returns false when the window has no callback. An already-wrapped window is left as is, so touchListener
     * is not installed.
     */
    public static boolean wrapWindowCallback(Activity activity, DeviceResult touchListener) {
        Window window = activity.getWindow();
        Window.Callback old = window.getCallback();
        if (old == null) {
            return false;
        } else if (old instanceof ActivityTouchCallback) {
            return true;
        } else {
            Window.Callback wrap = new ActivityTouchCallback(old, touchListener, activity.getClass().getName());
            window.setCallback(wrap);
            return true;
        }
    }
}
