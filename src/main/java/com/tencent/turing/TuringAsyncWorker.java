/*
 * Wraps a fixed pool of daemon threads named name_1, name_2 and so on. The constructor registers
 * the worker on the module context, so creating one is enough for the context's tasks to run here.
 */
package com.tencent.turing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs TimerTasks on a small pool of named threads. It registers itself as the module context's
 * task executor.
 */
public final class TuringAsyncWorker {
    private final ExecutorService executor;

    public TuringAsyncWorker(ModuleContext moduleContext, final String name, int threads) {
        // The counter numbers threads from 1 in creation order, so the name "turing" gives
        // "turing_1", "turing_2".
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "_" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive after other threads end.
                thread.setDaemon(true);
                return thread;
            }
        });
        moduleContext.setTaskExecutor(this);
    }

    public void execute(TimerTask task) {
        // TimerTask.run catches every Throwable, so a failing task reaches its own
        // handleCatchException rather than the pool.
        executor.execute(task);
    }
}
