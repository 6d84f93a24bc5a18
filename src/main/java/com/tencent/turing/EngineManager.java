/*
 * Keeps at most one engine and routes start, stop and session-reset requests to it. start discards
 * an engine whose thread is no longer alive and replaces a live one when the requested gesture
 * type differs from the one it was started with. It then hands the config and callback to
 * bindCallBack. stop passes a delay that depends on the current gesture type.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;

public final class EngineManager implements DeviceResult {
    private BaseEngine engine;
    private ModuleContext moduleContext;

    public EngineManager(ModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }

    @Override
    public final boolean start(StartConfig.Builder config, MasterDataCallback callback) {
        // A dead engine is dropped here, so the branches below always create a fresh one for it.
        if (this.engine != null && !this.engine.isAlive()) {
            this.engine = null;
        }
        if (this.engine != null) {
            // Changing the gesture type destroys the old engine rather than reconfiguring it.
            if (config.getGestureType() != this.engine.getStartConfig().getGestureType()) {
                this.engine.destroy();
                this.engine = new MasterEngine("master_engine", this.moduleContext);
            }
        } else {
            this.engine = new MasterEngine("master_engine", this.moduleContext);
        }
        return this.engine.bindCallBack(config, callback);
    }

    @Override
    public final boolean stop(StopConfig.Builder params) {
        if (this.engine != null) {
            long delay = 0;
            StartConfig.Builder config = this.engine.getStartConfig();
            // Single-gesture sessions wait 30 ms before the stop message runs. Every other type,
            // or a missing config, stops with no delay.
            if (config != null && config.getGestureType() == GestureType.GESTURETYPE_SINGLE) {
                delay = 30;
            }
            return this.engine.stop(params, delay);
        }
        return false;
    }

    @Override
    public final boolean resetEngine() {
        if (this.engine != null) {
            return this.engine.resetSession();
        }
        return false;
    }
}
