/*
 * Base for touch handlers: handleTouch filters incoming events against the host's monitor view,
 * then passes accepted ones to the subclass's onTouchEvent and reports any exception it throws. A
 * pointer is accepted when it goes down inside the view's on-screen rectangle. Its id is then
 * remembered, so its moves and its final up or cancel are also accepted, and that up or cancel
 * forgets it. With no host, no start config or no monitor view, every non-null event passes; a
 * null event never does. Subclasses build their samples through createEvent and scaleCoordinate.
 */
package com.tencent.turing;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseTouchHandler implements DeviceResult {
    private ModuleContext mModuleContext;
    private DeviceResult host;
    protected DeviceResult dispatcher;
    /**
     * Screen rectangle of the monitor view. It is computed on a down only while it is still empty
     * and is not recomputed afterwards, so a view that later moves or resizes keeps its first
     * rectangle.
     */
    private Rect touchBounds = new Rect();
    /**
     * Ids of pointers that went down inside touchBounds and have not yet been seen lifting or
     * cancelling.
     */
    private Set<Integer> activePointers = new CopyOnWriteArraySet();

    public BaseTouchHandler(ModuleContext context, DeviceResult host) {
        mModuleContext = context;
        this.host = host;
    }

    @Override
    public final void handleTouch(MotionEvent event, DeviceResult output, DeviceResult dispatcher) {
        boolean isTargeted = true;
        // Kept for subclasses, which post and cancel their timers on this dispatcher's Handler.
        this.dispatcher = dispatcher;
        // The do/while(false) block lets each case break out once isTargeted is settled.
        do {
            if (null == event) {
                isTargeted = false;
                break;
            }
            if (null != host) {
                if (null != host.getStartConfig()) {
                    View view = host.getStartConfig().getMonitorView();
                    // No monitor view is configured, so every event is passed through.
                    if (null == view) {
                        isTargeted = true;
                        break;
                    }
                    // get pointer id
                    int pointerIndex = event.getActionIndex();
                    int pointerID = event.getPointerId(pointerIndex);
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_MOVE) {
                        // A move is accepted only if the pointer at the action index is tracked;
                        // for ACTION_MOVE, getActionIndex returns 0, so this tests the first
                        // pointer.
                        isTargeted = (!activePointers.isEmpty() && activePointers.contains(pointerID));
                    } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                        if (touchBounds.right - touchBounds.left <= 0 || touchBounds.bottom - touchBounds.top <= 0) {
                            // calculate touch rect
                            int[] monitorLocations = new int[2];
                            view.getLocationOnScreen(monitorLocations);
                            touchBounds.left = monitorLocations[0];
                            touchBounds.top = monitorLocations[1];
                            touchBounds.right = touchBounds.left + view.getWidth();
                            touchBounds.bottom = touchBounds.top + view.getHeight();
                        }
                        float xPosition = event.getRawX();
                        float yPosition = event.getRawY();
                        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
                        event.getPointerCoords(pointerIndex, pointerCoords);
                        // The bounds test uses the coordinates of the pointer at the action index
                        // in place of the raw ones read above.
                        xPosition = pointerCoords.x;
                        yPosition = pointerCoords.y;
                        // The assignment inside the condition lets the hit result both decide
                        // acceptance and, when true, start tracking the pointer. For example, with
                        // bounds (0,100)-(400,900), a down at (50,200) is accepted and its id is
                        // stored.
                        if (isTargeted = touchBounds.contains((int) xPosition, (int) yPosition)) {
                            activePointers.add(pointerID);
                        }
                    } else if (!activePointers.isEmpty() && activePointers.contains(pointerID)) {
                        activePointers.remove(pointerID);
                        isTargeted = true;
                    } else {
                        isTargeted = false;
                    }
                    break;
                }
            }
        } while (false);
        if (isTargeted) {
            try {
                onTouchEvent(event, output);
            } catch (Throwable e) {
                // The subclass's exception goes to the module crash handler and does not propagate
                // back to the dispatcher thread.
                mModuleContext.getCrashHandler().handleCatchException(e, "handleTouch");
            }
        }
        return;
    }

    public abstract void onTouchEvent(MotionEvent event, DeviceResult output);

    /**
     * Converts pixels to dp with TuringUtil when a context is available; otherwise it returns the
     * pixel value unchanged.
     */
    protected final float scaleCoordinate(float m) {
        if (null != mModuleContext) {
            if (null != mModuleContext.getContext()) {
                return TuringUtil.pxToDp(mModuleContext.getContext(), m);
            }
        }
        return m;
    }

    protected final SensorSample createEvent(int eventType, float valueX, float valueY, long ts, float pressure, float size) {
        SensorSample p = new SensorSample();
        p.eventType = eventType;
        boolean needPstn = false;
        // Positions are kept only when the start config asks for them; otherwise X and Y are set
        // to NaN, while time, pressure and size are still recorded.
        if (host != null && host.getStartConfig() != null && host.getStartConfig().isNeedPstn()) {
            needPstn = true;
        }
        if (needPstn) {
            p.valueX = valueX;
            p.valueY = valueY;
        } else {
            p.valueX = Float.NaN;
            p.valueY = Float.NaN;
        }
        p.timestamp = ts;
        p.pressure = pressure;
        p.size = size;
        return p;
    }

    protected final DeviceResult getHost() {
        return host;
    }
}
