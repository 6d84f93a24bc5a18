/*
 * Engine that does all its work as numbered messages on its own handler thread, with a sensor
 * module and a touch module registered at construction. Public calls only post messages.
 * bindCallBack posts 1 to start, and onStart posts 2. onPause, stop and resetSession post 4, so
 * every module flushes before the follow-up 5, 6 or 7 runs. destroy posts 8 at the front of the
 * queue. The running flag is set by 1 and cleared by 6. The ready flag starts true, is cleared by
 * 2 and is set again by 5 and 6. Message 3 data is only dispatched directly while running is set
 * and ready is clear.
 */
package com.tencent.turing;

import android.os.Message;

import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MasterEngine extends BaseEngine {
    private GestureDataHandler dispatcher;
    /**
     * Set when message 1 starts a session and cleared by message 6. A second message 1 while it is
     * set is ignored.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True until message 2 and again after a pause or stop. While it is true, incoming message 3
     * data is queued in the dispatcher.
     */
    private AtomicBoolean ready = new AtomicBoolean(true);

    public MasterEngine(String taskName, ModuleContext moduleContext) {
        super(taskName, moduleContext, new ModuleHost() {
            @Override
            protected final void registerModules() {
                getRegistry().addModule(new SensorCollector(moduleContext));
                getRegistry().addModule(new TouchEventModule(moduleContext));
            }
        });
        this.dispatcher = new GestureDataHandler(moduleContext);
        this.dispatcher.setListener(this);
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1: {
                if (this.running.get()) {
                    return;
                }
                // The start config is taken from the message itself.
                this.startConfig = (StartConfig.Builder) message.obj;
                this.bindGestureListener();
                boolean activated = this.startMonitor();
                this.mModuleContext.getStatisticsManager().countStatistic(activated ? 1 : 2, 1);
                this.running.set(true);
                // Discards leftover data, reset and cleanup messages. Without this, the cleanup
                // that stop schedules 10000 ms ahead would tear down the new session.
                this.cancelMessages(1);
                this.cancelMessages(3);
                this.cancelMessages(7);
                this.dispatcher.setup(this);
                HashMap<Integer, DeviceResult> modules = this.registry.getRegistry().getModules();
                if (modules == null || modules.isEmpty()) {
                    return;
                }
                for (DeviceResult module : modules.values()) {
                    if (module == null) continue;
                    module.attachListener(this);
                    // Every module gets the engine as listener, but only modules not yet enabled
                    // are started. The boolean that start returns becomes the module's enabled
                    // state.
                    if (module.isEnabled()) continue;
                    module.setEnabled(module.start());
                }
                return;
            }
            // Runs once per ready phase: it flushes the dispatcher cache and clears ready, so
            // later data is dispatched directly.
            case 2: {
                if (!this.ready.get()) {
                    return;
                }
                this.dispatcher.flushCache();
                this.ready.set(false);
                return;
            }
            case 3: {
                // Data is queued when not running or while ready is set. Only a running, non-ready
                // engine dispatches it at once.
                if (!this.running.get() || this.ready.get()) {
                    this.dispatcher.pushData(message.arg1, message.obj);
                    return;
                }
                this.dispatcher.dispatchData(message.arg1, message.obj);
                return;
            }
            // Scheduled cleanup or requested reset: stops monitoring and the modules, drops
            // pending data and resets the dispatcher.
            case 7: {
                this.clearState();
                return;
            }
            // Pause sets ready and flushes with samples. It is ignored when ready is already set.
            case 5: {
                if (this.ready.get()) {
                    return;
                }
                this.ready.set(true);
                this.dispatcher.flush(true);
                return;
            }
            case 6: {
                // Stop is ignored unless a session is running.
                if (!this.running.get()) {
                    return;
                }
                this.running.set(false);
                this.ready.set(true);
                this.stopMonitor();
                BaseEngine.Args requestedFlush = (BaseEngine.Args) message.obj;
                // Cleanup runs 10000 ms later unless a new start cancels it first.
                this.sendMessageDelayed(7, null, 10000L);
                StopConfig.Builder builder = null;
                // The first arg is cast to StopConfig.Builder. With no args or a null builder, the
                // flush includes samples.
                if (requestedFlush.args.length > 0) {
                    builder = (StopConfig.Builder) requestedFlush.args[0];
                }
                this.dispatcher.flush(builder != null ? builder.isNeedSamples() : true);
                return;
            }
            // Flush-then-forward: every module pushes out its buffered data before the follow-up
            // message named by arg1 is posted.
            case 4: {
                HashMap<Integer, DeviceResult> modules = this.registry.getRegistry().getModules();
                if (modules != null && !modules.isEmpty()) {
                    for (DeviceResult module : modules.values()) {
                        if (module == null) continue;
                        module.flush();
                    }
                }
                // Pause (5) and reset (7) jump to the queue front. Stop (6) goes to the back with
                // its args, behind data already queued.
                if (message.arg1 == 5 || message.arg1 == 7) {
                    this.sendMessageAtFront(message.arg1, null);
                    return;
                }
                this.sendMessage(message.arg1, message.obj);
                return;
            }
            // Destroy cleans up like message 7, then ends the handler thread.
            case 8: {
                this.clearState();
                this.quitThread();
                return;
            }
        }
    }

    @Override
    public final boolean onStart() {
        this.sendEmptyMessage(2);
        return true;
    }

    @Override
    public final boolean onPause() {
        this.sendMessageWithArg(4, 5, null);
        return true;
    }

    @Override
    public final boolean stop(StopConfig.Builder stopParams, long delayMillis) {
        super.stop(stopParams, delayMillis);
        // Modules flush first. Message 6 then runs with stopParams after delayMillis.
        this.sendMessageWithArgDelayed(4, 6, new BaseEngine.Args(stopParams), delayMillis);
        return true;
    }

    @Override
    public final boolean resetSession() {
        this.sendMessageWithArg(4, 7, null);
        return true;
    }

    @Override
    public final void destroy() {
        super.destroy();
        // Posted at the front so destruction runs ahead of pending data messages.
        this.sendMessageAtFront(8, null);
    }

    @Override
    public final boolean isRunning() {
        // Returns the ready flag, which is true before message 2 and after a pause or stop.
        return this.ready.get();
    }

    @Override
    public final boolean isMonitorActive() {
        // True whenever no session is running, including before the first start.
        return !this.running.get();
    }

    private void cancelMessages(int what) {
        this.getHandler().removeMessages(what);
    }

    @Override
    public final boolean bindCallBack(StartConfig.Builder config, Callback callback) {
        // Returns true at once. Whether monitoring actually started is only counted later, as
        // statistic 1 or 2, on the handler thread.
        super.bindCallBack(config, callback);
        this.sendMessage(1, config);
        return true;
    }

    /**
     * Shared by messages 7 and 8. Modules are stopped and marked disabled so the next start
     * restarts them, and queued data and pending resets are dropped.
     */
    private void clearState() {
        this.stopMonitor();
        HashMap<Integer, DeviceResult> modules = this.registry.getRegistry().getModules();
        if (modules != null && !modules.isEmpty()) {
            for (DeviceResult module : modules.values()) {
                if (module == null) continue;
                module.stop();
                module.setEnabled(false);
            }
        }
        this.cancelMessages(3);
        this.cancelMessages(7);
        this.dispatcher.reset();
    }
}
