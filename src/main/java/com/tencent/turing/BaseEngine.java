/*
 * Base for engines that receive sensor batches and touch samples and forward finished reports to a
 * master data callback. Sensor and touch data are handed to the inherited postMessage. Reports
 * reach the callback bound through bindCallBack. For touch monitoring, each helper looks up the
 * module registered under task id 10. startMonitor registers it with TouchDispatcher for the
 * configured activity. bindGestureListener installs a touch handler that matches the configured
 * gesture type. stopMonitor unregisters it and clears the activity and view. Errors go through
 * reportError to the context's crash handler.
 */
package com.tencent.turing;

import android.app.Activity;

import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;

import java.util.List;

/**
* Description:引擎基类，接收传感器与触屏数据并转发主数据回调
*/
public abstract class BaseEngine extends MessageWorker implements SensorDataListener, GestureListener, DeviceResult {

    /**
     * Shared context; reportError reaches the crash handler through it, and bindGestureListener
     * passes it to each new touch handler.
     */
    protected ModuleContext mModuleContext;
    /**
     * Source of the module registry; startMonitor and bindGestureListener fetch the touch module
     * from it under task id 10.
     */
    protected ModuleHost registry;

    /**
     * Not assigned in this class; startMonitor and stopMonitor treat null as nothing to do, while
     * bindGestureListener reads it without a check.
     */
    protected StartConfig.Builder startConfig;


    /**
     * Set only by bindCallBack; while it is null, forwardMasterData drops every report.
     */
    private MasterDataCallback callBack;

    /**
     * Instantiates a new engine.
     *
     * @param threadname the threadname
     */
    public BaseEngine(String threadname,ModuleContext moduleContext,ModuleHost moduleRegister) {
        super(threadname);
        this.mModuleContext = moduleContext;
        this.registry = moduleRegister;
    }

    @Override
    public final void forwardMasterData(int code, TrackReport report) {
        if(callBack != null){
            callBack.onMasterDataCallBack(code,report);
        }

    }

    /**
     * 绑定主数据回调
     *
     * @param config   the config
     * @param callback the callback
     */
    public boolean bindCallBack(StartConfig.Builder config, Callback callback) {
        // A callback of any other Callback type is ignored and leaves an earlier callback in
        // place; config is not stored, and this method always returns false.
        if (callback instanceof MasterDataCallback) {
            this.callBack = (MasterDataCallback) callback;
        }
        return false;
    }

    /**
     * 手势开始：缓存的数据送出，之后的数据直接分发
     */
    @Override
    public boolean onStart(){
        // The base engine does nothing and returns false; subclasses override these.
        return false;
    }

    /**
     * 手势暂停：各模块送出缓存，采集的数据交付
     */
    @Override
    public boolean onPause(){
        return false;
    }

    /**
     * 停止服务
     *
     * @param config 停止配置
     * @param time   超时毫秒数
     */
    public boolean stop(StopConfig.Builder config, long time) {
        return false;
    }

    /**
     * 重置：各模块送出缓存后清空状态
     */
    @Override
    public boolean resetSession(){
        return false;
    }

    /**
     * 资源释放
     */
    public void destroy(){}

    /**
     * 当前服务是否运行
     */
    @Override
    public boolean isRunning() {
        return  false ;
    }

    /**
     * 当前触屏监听状态
     */
    public boolean isMonitorActive(){
        return false;
    }

    @Override
    public final StartConfig.Builder getStartConfig() {
        return this.startConfig;
    }

    @Override
    public final void reportError(Throwable t) {

        // Without a context or crash handler the throwable is discarded; otherwise it is passed on
        // with the key turing_engine.
        if(mModuleContext != null && null != mModuleContext.getCrashHandler()){
            mModuleContext.getCrashHandler().handleCatchException(t,"turing_engine");
        }
    }

    /**
     * 接收到传感器数据
     *
     * @param points 所有传感器数据
     */
    @Override
    public final void onSensorData(List<LocationPoint> points) {
        // Only posts the batch; the two posts differ in the second argument (1 here, 11 for touch
        // samples) and in the payload type.
        this.postMessage(3, 1, points);
    }

    /**
     * 接收到触屏数据
     *
     * @param data 触屏数据
     */
    @Override
    public final void onTouchData(SensorSample data) {
        this.postMessage(3, 11, data);
    }

    protected final boolean startMonitor() {

        // With no monitor activity there is nothing to attach to, so monitoring reports failure.
        if(this.startConfig == null || null == this.startConfig.getMonitorActivity()){
            return false;
        }

        // ModuleRegistry keys modules by getTaskId, so this is the module whose task id is 10; a
        // missing entry or another type makes this return false.
        DeviceResult result = registry.getRegistry().getModules().get(10);

        if(result instanceof TouchEventModule){

            TouchEventModule touchModule = (TouchEventModule)result;

            // True only when TouchDispatcher accepts the registration; the listener resets the
            // session on every lifecycle message for the activity, whatever the message.
            if(TouchDispatcher.getInstance().register(startConfig.getMonitorActivity(), touchModule, new ActivityLifecycleListener() {

                @Override
                public void onLifecycle(Activity activity, String msg) {
                    BaseEngine.this.resetSession();

                }
            })) return true;
        }

        return false;
    }

    /**
     * 停止采样
     */
    protected final void stopMonitor() {
        // Repeat calls do no harm: after the first call the monitor activity is null and this
        // returns early.
        if (startConfig == null || null == this.startConfig.getMonitorActivity()) {
            return;
        }

        TouchDispatcher.getInstance().unregister(startConfig.getMonitorActivity());
        // Clearing the activity and view makes a later startMonitor fail until a new activity is
        // set on the builder.
        this.startConfig.setMonitorActivity(null);
        this.startConfig.setMonitorView(null);
    }

    /**
     * Description:
     * 根据当前StartConfig 的手势类型创建对应的触屏处理器，并设置到触屏模块上
     */
    protected final void bindGestureListener() {

       // Same task id 10 lookup as startMonitor.
       DeviceResult result = registry.getRegistry().getModules().get(10);

       if(result instanceof TouchEventModule){

           BaseTouchHandler eventSource = null;

            // startConfig must be non-null here; SINGLE gets a ReleaseTouchHandler and MULTI a
            // PressTouchHandler, while any other gesture type leaves the module's current event
            // source unchanged.
            if(this.startConfig.getGestureType() == GestureType.GESTURETYPE_SINGLE){
                    eventSource = new ReleaseTouchHandler(mModuleContext,this);
            }else if(this.startConfig.getGestureType() == GestureType.GESTURETYPE_MULTI){

                eventSource = new PressTouchHandler(mModuleContext,this);
            }

            if(eventSource != null){
                TouchEventModule module = (TouchEventModule) result;
                module.setEventSource(eventSource);
            }
       }
    }

    /**
     * The type Args.
     */
    public final class Args {
        /**
         * The Args.
         */
        public Object[] args;

        /**
         * Instantiates a new Args.
         *
         * @param arguments the arguments
         */
        public Args(Object... arguments) {
            // Keeps the varargs array itself, so a caller that passes an array directly shares it
            // with this object.
            this.args = arguments;
        }
    }

}
