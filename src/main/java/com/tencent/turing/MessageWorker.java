/*
 * Wraps the worker's Handler so that subclasses queue messages by code, argument and payload
 * without building Message objects themselves. Each helper obtains its message from getHandler, so
 * messages come from the handler's own message pool.
 */
package com.tencent.turing;

/**
 * A WorkerThread with helpers that queue messages by what, arg1 and obj.
 */
public abstract class MessageWorker extends WorkerThread {

    public MessageWorker(String name) {
        super(name);
    }

    public final void sendEmptyMessage(int what) {
        getHandler().sendEmptyMessage(what);
    }

    public final void sendMessage(int what, Object obj) {
        getHandler().obtainMessage(what, obj).sendToTarget();
    }

    public final void sendMessageDelayed(int what, Object obj, long delayMillis) {
        getHandler().sendMessageDelayed(getHandler().obtainMessage(what, obj), delayMillis);
    }

    /**
     * Jumps ahead of everything already queued, so it is handled before earlier sends.
     */
    public final void sendMessageAtFront(int what, Object obj) {
        getHandler().sendMessageAtFrontOfQueue(getHandler().obtainMessage(what, obj));
    }

    public final void sendMessageWithArg(int what, int arg1, Object obj) {
        // arg2 is always 0.
        getHandler().obtainMessage(what, arg1, 0, obj).sendToTarget();
    }

    public final void sendMessageWithArgDelayed(int what, int arg1, Object obj, long delayMillis) {
        getHandler().sendMessageDelayed(getHandler().obtainMessage(what, arg1, 0, obj), delayMillis);
    }

    /**
     * Behaves like sendMessageWithArg: it sends at once, with arg2 set to 0.
     */
    public final void postMessage(int what, int arg1, Object obj) {
        sendMessageWithArg(what, arg1, obj);
    }
}
