/*
 * Per-pointer record holding a pointer id and a consumed flag that can only become true; the
 * zombie and sample constructor arguments and the markConsumed argument are ignored.
 */
package com.tencent.turing;

public final class PointerState {
    private int pointerId;
    private boolean consumed;

    public PointerState(int id, boolean zombie, SensorSample trackingPoint) {
        pointerId = id;
        consumed = false;
    }

    public final int getPointerId() {
        return pointerId;
    }

    public final boolean isConsumed() {
        return consumed;
    }

    public final void markConsumed(boolean allow) {
        consumed = true;
    }
}
