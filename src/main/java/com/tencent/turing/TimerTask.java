package com.tencent.turing;

/**
 * A Runnable whose work is doRun; anything it throws goes to handleCatchException instead of the
 * thread that runs it.
 */
public abstract class TimerTask implements Runnable {

    public abstract void doRun();

    public void handleCatchException(Throwable throwable) {
    }

    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable t) {
            handleCatchException(t);
        }
    }
}
