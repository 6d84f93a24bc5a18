/*
 * Turns accepted touch events into samples and tracks press sessions for the host. A down or a
 * move starts a session when the handler is idle, calls host onStart and arms a 2000 ms release
 * timer on the dispatcher's handler. When that timer fires, pause marks the handler idle and calls
 * host onPause. Pointers are queued in down order so that a release can reschedule the pause.
 * Every sample carries a renumbered id from the id mapper. Coordinates are shifted by the
 * raw-minus-local offset and converted to dp.
 */
package com.tencent.turing;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PressTouchHandler extends BaseTouchHandler {
    private final TouchSession touchTracker;
    /**
     * True while no press session is running; startPress clears it and pause sets it.
     */
    private AtomicBoolean idle;
    private long pressStart;
    /**
     * Posted on the dispatcher's handler; scheduleRelease removes pending copies before each new
     * post, so only the latest schedule is pending.
     */
    private TimerTask releaseTask;
    /**
     * A reused buffer, refilled for each pointer that is read.
     */
    private MotionEvent.PointerCoords pointerCoords;

    public PressTouchHandler(ModuleContext context, DeviceResult host) {
        super(context, host);
        pointerCoords = new MotionEvent.PointerCoords();
        touchTracker = new TouchSession(new TouchSession.PointerQueue(), new TouchSession.PointerIdMapper());
        idle = new AtomicBoolean(true);
        pressStart = 0L;
        releaseTask = new TimerTask() {
            @Override
            public final void doRun() {
                PressTouchHandler.this.pause();
            }
        };
    }

    @Override
    public final void onTouchEvent(MotionEvent event, DeviceResult output) {
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);

        // The raw-minus-local offset is added to each pointer's local coordinates to place it on
        // screen; for example, raw 300 and local 100 give an offset of 200.
        float windowOffsetX = (event.getRawX() - event.getX());
        float windowOffsetY = (event.getRawY() - event.getY());
        int action = event.getActionMasked();
        long pressEnd;
        long scheduleDelay;
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                event.getPointerCoords(actionIndex, pointerCoords);
                // a cancel is reported as type 4, a release as type 3
                SensorSample sample = createEvent(action == MotionEvent.ACTION_CANCEL ? 4 : 3,
                        scaleCoordinate(windowOffsetX + pointerCoords.x),
                        scaleCoordinate(windowOffsetY + pointerCoords.y),
                        event.getEventTime(),
                        pointerCoords.pressure,
                        pointerCoords.size);
                emit(output, pointerId, sample);
                // A null result means the pointer was never queued, and then no rescheduling
                // happens.
                PointerState finishing = touchTracker.getQueue().remove(pointerId);
                // The pause is rescheduled when the lifted pointer had been consumed or the queue
                // is now empty. The delay is what remains of the 2000 ms window since pressStart,
                // capped at 500 ms and floored at 0. For example, after 1700 ms it is min(300,
                // 500) = 300; after 600 ms it is 500; after 2500 ms it is max(-500, 0) = 0, which
                // pauses at once.
                if (finishing != null && (finishing.isConsumed() || touchTracker.getQueue().size() <= 0)) {
                    pressEnd = Math.abs(sample.timestamp - pressStart);
                    scheduleDelay = Math.min(2000L - pressEnd, 500L);
                    scheduleDelay = Math.max(scheduleDelay, 0L);
                    // This only starts a new session when the handler is already idle, and the
                    // scheduleRelease that follows replaces the 2000 ms timer that startPress
                    // arms.
                    startPress(sample.timestamp);
                    scheduleRelease(scheduleDelay);
                }
                // The id is freed after the sample was emitted with it, so a later down with the
                // same raw id gets a new number.
                touchTracker.getIdMapper().releaseId(pointerId);
                return;
            }
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                event.getPointerCoords(actionIndex, pointerCoords);
                SensorSample sample = createEvent(1, scaleCoordinate(windowOffsetX + pointerCoords.x),
                        scaleCoordinate(windowOffsetY + pointerCoords.y),
                        event.getEventTime(),
                        pointerCoords.pressure,
                        pointerCoords.size);

                PointerState toAdd = new PointerState(pointerId, false, sample);
                // Read before the new pointer is queued, so it describes the current head.
                boolean consumed = touchTracker.getQueue().isHeadConsumed();
                // If a session is running and its head pointer was never consumed, the session is
                // ended at once with a pause, and startPress below then opens a new one.
                if (!idle.get()) {
                    if (!consumed) {
                        // if last hold are not break, it will be break force
                        scheduleRelease(0);
                    }
                }
                touchTracker.getQueue().enqueue(toAdd);
                // Marks the head, the oldest queued pointer (possibly this one), as consumed.
                touchTracker.getQueue().consumeHead();

                startPress(sample.timestamp);
                // Assigns the pointer its sequence number before emit reads it.
                touchTracker.getIdMapper().mapId(pointerId);
                emit(output, pointerId, sample);

                return;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move event carries every active pointer, so one sample is emitted for each of
                // them.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    event.getPointerCoords(i, pointerCoords);
                    SensorSample sample = createEvent(2, scaleCoordinate(windowOffsetX + pointerCoords.x),
                            scaleCoordinate(windowOffsetY + pointerCoords.y),
                            event.getEventTime(),
                            pointerCoords.pressure,
                            pointerCoords.size);
                    emit(output, event.getPointerId(i), sample);
                }
                touchTracker.getQueue().consumeHead();
                // A move starts a new session if the handler has gone idle.
                startPress(event.getEventTime());
                return;
            }
        }
    }

    private void startPress(long start) {
        if (idle.get()) {
            idle.set(false);
            pressStart = start;
            getHost().onStart();
            // start timeout counter
            scheduleRelease(2000L);
        }
    }

    /**
     * Any pending release is dropped first. A delay of zero or less pauses synchronously; a
     * positive delay is posted only when a dispatcher handler exists, and without one no pause is
     * scheduled.
     */
    private void scheduleRelease(long interval) {
        if (dispatcher != null && null != dispatcher.getHandler()) {
            dispatcher.getHandler().removeCallbacks(releaseTask);
        }
        if (interval <= 0L) {
            pause();
        } else {
            if (dispatcher != null && null != dispatcher.getHandler()) {
                dispatcher.getHandler().postDelayed(releaseTask, interval);
            }
        }
    }

    private void pause() {
        // With no host, idle stays false and no onPause is sent.
        if (null != getHost()) {
            idle.set(true);
            getHost().onPause();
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
