/*
 * Base for modules whose enabled state is kept in an atomic flag that starts false. MasterEngine
 * sets it from the result of start and clears it during cleanup.
 */
package com.tencent.turing;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SwitchableModule extends ModuleTask implements DeviceResult {
    private AtomicBoolean enabled = new AtomicBoolean(false);

    public SwitchableModule(ModuleContext moduleContext) {
        super(moduleContext);
    }

    /**
     * By default flush reports false; buffering modules override it.
     */
    @Override
    public boolean flush() {
        return false;
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled.get();
    }

    @Override
    public final void setEnabled(boolean targetState) {
        this.enabled.set(targetState);
    }
}
