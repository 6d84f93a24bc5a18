/*
 * Emits a sample for every accepted touch, with coordinates taken from the pointers' local
 * positions and converted to dp without any window offset. The first down of a gesture notifies a
 * running host and posts a timeout task on the dispatcher's handler. The timeout uses the start
 * config's maximum duration, or 10 s when there is no config. When the last mapped pointer lifts,
 * or the gesture is cancelled, finishPress removes the timeout and clears both flags, so the next
 * down starts a fresh gesture.
 */
package com.tencent.turing;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * onStart fires at the first down when the host allows it, and resetSession fires if the press
 * outlasts the configured maximum duration.
 */
public final class ReleaseTouchHandler extends BaseTouchHandler {
    /**
     * Set by the down that notified the host, so onStart is sent at most once until finishPress
     * clears it.
     */
    private AtomicBoolean pressed;
    private TimerTask timeoutTask;
    private final TouchSession touchTracker;
    /**
     * Set once the timeout has been armed, so further pointers going down do not restart it.
     */
    private AtomicBoolean timerStarted;
    private MotionEvent.PointerCoords pointerCoords;

    public ReleaseTouchHandler(ModuleContext context, DeviceResult host) {
        super(context, host);

        pressed = new AtomicBoolean(false);
        // There is no pointer queue here; the id mapper's size is what shows that every pointer is
        // up.
        touchTracker = new TouchSession(null, new TouchSession.PointerIdMapper());
        pointerCoords = new MotionEvent.PointerCoords();
        timerStarted = new AtomicBoolean(false);
        timeoutTask = new TimerTask() {
            @Override
            public final void doRun() {
                if (null != getHost()) {
                    getHost().resetSession();
                }
            }
        };
    }

    @Override
    public final void onTouchEvent(MotionEvent event, DeviceResult output) {
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        int action = event.getActionMasked();
        SensorSample sample = null;
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                event.getPointerCoords(actionIndex, pointerCoords);
                sample = createEvent(3, scaleCoordinate(pointerCoords.x), scaleCoordinate(pointerCoords.y),
                        event.getEventTime(),
                        pointerCoords.pressure,
                        pointerCoords.size);
                emit(output, pointerId, sample);
                // The id is released after emit, so the sample still carries the pointer's
                // sequence number.
                touchTracker.getIdMapper().releaseId(pointerId);
                // State is cleared only if this was the last mapped pointer; lifting one finger
                // while others stay down leaves the timer running.
                finishPress();
                return;
            }
            case MotionEvent.ACTION_CANCEL: {
                event.getPointerCoords(actionIndex, pointerCoords);
                sample = createEvent(4, scaleCoordinate(pointerCoords.x), scaleCoordinate(pointerCoords.y),
                        event.getEventTime(),
                        pointerCoords.pressure,
                        pointerCoords.size);
                emit(output, pointerId, sample);
                // A cancel ends every pointer of the gesture, not only the one at the action index.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    touchTracker.getIdMapper().releaseId(event.getPointerId(i));
                }
                finishPress();
                return;
            }
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                event.getPointerCoords(actionIndex, pointerCoords);
                sample = createEvent(1, scaleCoordinate(pointerCoords.x), scaleCoordinate(pointerCoords.y),
                        event.getEventTime(),
                        pointerCoords.pressure,
                        pointerCoords.size);
                // compareAndSet lets only one down per gesture call onStart; if the host is not
                // running, pressed stays false and a later down can still start it.
                if (null != getHost() && getHost().isRunning() && pressed.compareAndSet(false, true)) {
                    getHost().onStart();
                }
                if (timerStarted.compareAndSet(false, true)) {
                    // Drops any stale copy of the task before it is posted again.
                    cancelTimeout();
                    // default is 10 s
                    long interval = 10 * 1000L;
                    if (null != getHost() && null != getHost().getStartConfig()) {
                        // The config value is used as is; a zero or negative duration makes the
                        // handler run the task right away.
                        interval = getHost().getStartConfig().getMaxDuration();
                    }
                    // Without a dispatcher handler, timerStarted is still set but no timeout is
                    // posted.
                    if (dispatcher != null && null != dispatcher.getHandler()) {
                        dispatcher.getHandler().postDelayed(timeoutTask, interval);
                    }
                }
                emit(output, pointerId, sample);
                return;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    event.getPointerCoords(i, pointerCoords);
                    sample = createEvent(2, scaleCoordinate(pointerCoords.x), scaleCoordinate(pointerCoords.y),
                            event.getEventTime(),
                            pointerCoords.pressure,
                            pointerCoords.size);
                    emit(output, event.getPointerId(i), sample);
                }
                return;
            }
        }
    }

    private void finishPress() {
        // The mapper's size counts ids still mapped, which is zero only when every mapped pointer
        // has been released.
        if (touchTracker.getIdMapper().size() <= 0) {
            cancelTimeout();
            timerStarted.set(false);
            pressed.set(false);
        }
    }

    private void cancelTimeout() {
        if (dispatcher != null && null != dispatcher.getHandler()) {
            dispatcher.getHandler().removeCallbacks(timeoutTask);
        }
    }

    private void emit(DeviceResult output, int id, SensorSample toEmit) {
        if (output != null) {
            // map back id
            toEmit.sequence = touchTracker.getIdMapper().mapId(id);
            output.onGestureSample(toEmit);
        }
    }
}
