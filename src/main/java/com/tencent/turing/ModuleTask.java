package com.tencent.turing;

/**
 * Base of the engine's modules: holds the shared module context.
 */
public abstract class ModuleTask {
    private final ModuleContext moduleContext;

    public ModuleTask(ModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }

    public final ModuleContext getModuleContext() {
        return moduleContext;
    }
}
