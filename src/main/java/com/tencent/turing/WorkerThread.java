/*
 * Starts a named HandlerThread in its constructor and binds a Handler to that thread's looper.
 * Messages sent through getHandler then reach handleMessage one at a time on that thread, and
 * quitThread stops the looper.
 */
package com.tencent.turing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * A named HandlerThread, started at construction, whose Handler passes each message to
 * handleMessage.
 */
public abstract class WorkerThread {
    private final HandlerThread thread;
    private final Handler handler;

    public WorkerThread(String name) {
        thread = new HandlerThread(name);
        thread.start();
        // getLooper waits for the started thread's looper, which is why start must come first.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                WorkerThread.this.handleMessage(msg);
            }
        };
    }

    /**
     * By default every message is ignored; subclasses override this to act on them.
     */
    public void handleMessage(Message message) {
    }

    public Handler getHandler() {
        return handler;
    }

    public final boolean isAlive() {
        return thread.isAlive();
    }

    public final void quitThread() {
        // quit discards messages still queued rather than running them.
        thread.quit();
    }
}
