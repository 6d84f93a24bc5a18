package com.tencent.turing;

/**
 * Keeps the device-fingerprint id that reports carry as their "turingFd" extra.
 */
public final class TuringFdManager {
    private static final SingletonHolder<TuringFdManager> instanceHolder = new SingletonHolder<TuringFdManager>() {
        @Override
        protected TuringFdManager create() {
            return new TuringFdManager();
        }
    };

    private volatile String turingFd;

    public static TuringFdManager getInstance() {
        return instanceHolder.get();
    }

    /** Takes the id from the fingerprint SDK; an error leaves the id unset. */
    public void init(ModuleContext moduleContext) {
        DeviceResult result = TuringUtil.getDeviceResult(moduleContext.getContext());
        if (result.getErrorCode() == 0) {
            turingFd = result.getResultText();
        }
    }

    public String getTuringFd() {
        return turingFd;
    }
}
