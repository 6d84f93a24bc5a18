/*
 * Passes touch events to an event source while enabled and hands the gesture samples it produces
 * to a GestureListener. onTouchEvent gives each MotionEvent to the source together with
 * gestureForwarder, which delivers samples under the lock. stop clears the listener so later
 * samples are dropped, and start does nothing except report success.
 */
package com.tencent.turing;

import android.view.MotionEvent;

public final class TouchEventModule extends SwitchableModule implements DeviceResult {
    private DeviceResult eventSource;
    private GestureListener gestureListener;
    private final Object lock = new Object();
    /**
     * Delivers under the lock, so stop cannot clear the listener partway through a delivery. Null
     * samples are ignored.
     */
    private DeviceResult gestureForwarder = new DeviceResult() {
        @Override
        public final void onGestureSample(SensorSample sample) {
            synchronized (TouchEventModule.this.lock) {
                if (null != TouchEventModule.this.gestureListener && sample != null) {
                    TouchEventModule.this.gestureListener.onTouchData(sample);
                }
            }
        }
    };

    public TouchEventModule(ModuleContext moduleContext) {
        super(moduleContext);
    }

    @Override
    public final int getTaskId() {
        return 10;
    }

    @Override
    public final boolean start() {
        return true;
    }

    @Override
    public final boolean stop() {
        synchronized (this.lock) {
            this.gestureListener = null;
        }
        return true;
    }

    @Override
    public final void attachListener(Listener listener) {
        if (listener instanceof GestureListener) {
            this.gestureListener = (GestureListener) listener;
        }
    }

    @Override
    public final void onTouchEvent(MotionEvent event, DeviceResult dispatcher) {
        // Events are dropped until the module is enabled and setEventSource has run.
        if (this.isEnabled() && this.eventSource != null) {
            this.eventSource.handleTouch(event, this.gestureForwarder, dispatcher);
        }
    }

    public final void setEventSource(BaseTouchHandler baseTouchHandler) {
        this.eventSource = baseTouchHandler;
    }
}
