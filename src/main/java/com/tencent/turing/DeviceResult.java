package com.tencent.turing;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

import com.tencent.turingfd.sdk.game.StringResult;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;

/**
 * The one callback type of the library: modules, engines, touch handlers, transports and result
 * receivers each override only the methods they serve. Every default does nothing and returns
 * false, null or 0.
 */
public interface DeviceResult {

    /** What a transport gives back: an error code and the reply bytes. */
    final class CallbackResult {
        public final int errorCode;
        public final byte[] data;

        private CallbackResult(int errorCode, byte[] data) {
            this.errorCode = errorCode;
            this.data = data;
        }

        public static CallbackResult create(int errorCode, byte[] data) {
            return new CallbackResult(errorCode, data);
        }
    }

    // engine manager
    default boolean start(StartConfig.Builder config, MasterDataCallback callback) { return false; }

    default boolean stop(StopConfig.Builder config) { return false; }

    default boolean resetEngine() { return false; }

    // modules
    default int getTaskId() { return 0; }

    default boolean start() { return false; }

    default boolean stop() { return false; }

    default boolean flush() { return false; }

    default boolean isEnabled() { return false; }

    default void setEnabled(boolean enabled) { }

    default void attachListener(Listener listener) { }

    // touch path
    default void onActivityTouch(String activityName, MotionEvent event) { }

    default void onTouchEvent(MotionEvent event, DeviceResult dispatcher) { }

    default void handleTouch(MotionEvent event, DeviceResult output, DeviceResult dispatcher) { }

    default void onGestureSample(SensorSample sample) { }

    default Handler getHandler() { return null; }

    // engine, as the touch handlers' host
    default StartConfig.Builder getStartConfig() { return null; }

    default boolean isRunning() { return false; }

    default boolean onStart() { return false; }

    default boolean onPause() { return false; }

    default boolean resetSession() { return false; }

    default void forwardMasterData(int code, TrackReport report) { }

    default void reportError(Throwable t) { }

    // crash handling
    default boolean handleCatchException(Throwable throwable, String crashKey) { return false; }

    // backend client
    default CallbackResult process(byte[] data) throws Throwable { return null; }

    default void onResult(TuringResult result) { }

    // device information
    default StringResult queryDeviceInfo(Context context) { return null; }

    default void onDetach(Context context) { }

    default int getErrorCode() { return 0; }

    default String getResultText() { return null; }
}
