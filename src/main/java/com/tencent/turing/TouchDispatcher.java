/*
 * Process-wide singleton that routes touches from monitored activities to per-activity detectors
 * on a background thread. register maps the activity's class name to a detector, wraps the
 * activity's window so its touches reach touchListener, and can install a lifecycle callback that
 * only passes events for that activity instance. touchListener copies each event and posts it to
 * DispatchHandler on the TuringDispatch thread. DispatchHandler looks up the detector by class
 * name and calls its onTouchEvent, passing itself as the dispatcher whose Handler carries the
 * detectors' timers. unregister drops the mapping and the lifecycle callback.
 */
package com.tencent.turing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TouchDispatcher {
    /**
     * Keyed by activity class name, so every instance of one activity class shares the first
     * detector registered for it.
     */
    private final Map<String, DeviceResult> listeners;

    /**
     * Static, so the dispatch thread is started once per process no matter how many instances are
     * built.
     */
    private static boolean initialized = false;

    /**
     * The dispatch thread's handler; while it is null, touches are dropped.
     */
    private static Handler handler;

    private static final SingletonHolder<TouchDispatcher> instanceHolder = new SingletonHolder<TouchDispatcher>() {

        @Override
        protected final TouchDispatcher create() {
            return new TouchDispatcher();
        }
    };

    public static TouchDispatcher getInstance() {
        return instanceHolder.get();
    }

    private final DeviceResult touchListener = new DeviceResult() {
        @Override
        public final void onActivityTouch(String name, MotionEvent event) {
            TouchDispatcher.MessageData data = new TouchDispatcher.MessageData();
            data.activityName = name;
            // The event is copied because the framework may recycle the original after dispatch
            // returns, while this copy is read later on the dispatch thread.
            data.event = MotionEvent.obtain(event);
            if (null != handler) {
                handler.obtainMessage(DispatchHandler.DISPATCH_ACTIVITY_TOUCH, data).sendToTarget();
            }
        }
    };

    /**
     * Holds a single lifecycle callback; each register unregisters the previous one before
     * replacing it.
     */
    private ActivityLifecycleListener lifecycleCallback = null;

    private TouchDispatcher() {
        listeners = new ConcurrentHashMap();
        if (!initialized) {
            initialized = true;
            startThread();
        }
    }

    /**
     * 注册detector
     */
    public boolean register(Activity monitored, DeviceResult detector, ActivityLifecycleListener callback) {
        if (monitored == null || detector == null) {
            return false;
        }

        String activityName = monitored.getClass().getName();
        // If a detector is already registered for this class name, it is kept and the new one is
        // ignored.
        if (listeners != null && !TextUtils.isEmpty(activityName) && !listeners.containsKey(activityName)) {
            listeners.put(activityName, detector);
        }

        // Removes the previously installed lifecycle callback through this activity's application.
        checkedUnregisterLifecycleCallbacks(monitored, this.lifecycleCallback);
        if (monitored != null && callback != null) {
            final Activity target = monitored;
            final ActivityLifecycleListener wrappedCallback = callback;
            this.lifecycleCallback = new ActivityLifecycleListener() {
                @Override
                public final void onLifecycle(Activity activity, String lifecycle) {
                    // Forwards only the events of the exact activity instance passed to register.
                    if (activity != null && activity == target) {
                        if (wrappedCallback != null) {
                            wrappedCallback.onLifecycle(activity, lifecycle);
                        }
                    }
                }
            };
            Application application = target.getApplication();
            if (application != null) {
                application.registerActivityLifecycleCallbacks(this.lifecycleCallback);
            }
        }
        // The result comes from wrapping the window and is false when the window has no callback.
        return WindowHooks.wrapWindowCallback(monitored, this.touchListener);
    }

    /**
     * 反注册detector
     */
    public void unregister(Activity monitored) {
        if (monitored == null) {
            return;
        }
        String activityName = monitored.getClass().getName();
        if (listeners != null) {
            listeners.remove(activityName);
        }
        // From now on, touches for this class name fail the lookup in DispatchHandler and are
        // dropped.
        this.checkedUnregisterLifecycleCallbacks(monitored, this.lifecycleCallback);
    }

    private synchronized void startThread() {
        HandlerThread thread = new HandlerThread("TuringDispatch");
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // bound to a live looper.
        handler = new DispatchHandler(thread.getLooper());
    }

    final class MessageData {
        private String activityName;
        private MotionEvent event;

        private MessageData() {
        }
    }

    /**
     * Runs on the dispatch thread and is also the DeviceResult dispatcher handed to detectors,
     * exposing itself through getHandler.
     */
    final class DispatchHandler extends Handler implements DeviceResult {
        public static final int DISPATCH_ACTIVITY_TOUCH = 1;
        private TouchDispatcher owner;

        public DispatchHandler(Looper loop) {
            super(loop);
            owner = TouchDispatcher.this;
        }

        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case DISPATCH_ACTIVITY_TOUCH: {
                    try {
                        if (msg.obj == null) {
                            return;
                        }

                        if (!(msg.obj instanceof TouchDispatcher.MessageData)) {
                            return;
                        }
                        TouchDispatcher.MessageData data = (TouchDispatcher.MessageData) msg.obj;
                        if (null == owner.listeners) {
                            return;
                        }
                        // Touches from activities without a registered detector are dropped.
                        if (!owner.listeners.containsKey(data.activityName)) {
                            return;
                        }
                        DeviceResult listener;
                        if ((listener = owner.listeners.get(data.activityName)) != null) {
                            // Any exception from the detector is swallowed by the catch below, so
                            // the dispatch thread keeps running.
                            listener.onTouchEvent(data.event, this);
                        }
                    } catch (Throwable e) {

                    }
                    break;
                }
            }
        }

        @Override
        public final Handler getHandler() {
            return this;
        }
    }

    /**
     * 反注册生命周期回调。
     */
    private static void checkedUnregisterLifecycleCallbacks(Activity monitored, ActivityLifecycleListener listener) {
        if (monitored == null || listener == null) {
            return;
        }

        Application application = monitored.getApplication();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(listener);
        }
    }
}
