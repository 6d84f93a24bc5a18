package com.tencent.turing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application lifecycle callbacks reduced to one method. Only the events that take an activity
 * away from the screen are passed on: paused, stopped and destroyed.
 */
public abstract class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public abstract void onLifecycle(Activity activity, String lifecycle);

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onLifecycle(activity, "onPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onLifecycle(activity, "onStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onLifecycle(activity, "onDestroyed");
    }
}
