/*
 * Base of the SDK entry point. The constructor builds the shared ModuleContext and installs the
 * engine as its crash handler, so crash reports end in CrashCollector. initTuringSMI checks the
 * context, then runs init, which probes sensors, creates the EngineManager and async worker, and
 * counts the init. startMasterEngine delegates collection to that manager. handleDataCallBack
 * attaches stored statistics and one crash batch to a report and saves it when the usage type asks
 * for training. It deletes the attached data only after that save.
 */
package com.tencent.turing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.turingsmi.sdk.DataUsageType;
import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.TuringSMIException;
import com.tencent.turingsmi.sdk.TuringSMIJob;
import com.tencent.turingsmi.sdk.UploadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* Description:TuringSMI SDK 的基础实现
*/
public abstract class TuringEngine implements DeviceResult {

    /**
     * Created in the constructor and passed to the EngineManager, the crash collector and the
     * other helpers used here.
     */
    private ModuleContext mModuleContext;
    /**
     * Null until init runs; a startMasterEngine call before that throws inside its try, is
     * reported under start_ct and returns false.
     */
    private DeviceResult masterManager;

    /**
     * Extras key that buildGestureFeature writes and getAndDeleteGestureFeature reads back and
     * removes.
     */
    private final static String DF_KEY_GESTURE = "df_key_gesture";
    private static final String TAG = "";

    public TuringEngine(Context context, TuringSMIJob turingSMIJob){

        this.mModuleContext = new ModuleContext(context,turingSMIJob);
        // From here on, crash handler calls made through this context reach handleCatchException
        // below and then CrashCollector.
        this.mModuleContext.setCrashHandler(this);

    }

    /**
     * Description:<br>
     * <pre>
     *     初始化SDK具体操作
     *         1.检查传感器
     *         2.创建引擎管理器与异步工作线程
     *         3.统计初始化次数
     * </pre>
     */
    protected void init(){

        //初始化传感器数据
        this.checkSensors();
        //初始化引擎管理
        this.masterManager = new EngineManager(mModuleContext);
        //初始化异步管理器
        this.buildTuringAsyncWorker();
        //统计Init Count
        getModuleContext().getStatisticsManager().countStatistic(0, 1);

        // Runs last; an exception in any earlier step skips it and lands in the catch of
        // initTuringSMI.
        TuringFdManager.getInstance().init(mModuleContext);
    }

    /**
     * Description:返回上下文信息
     */
    protected ModuleContext getModuleContext() {
        return this.mModuleContext;
    }

    /**
     * Description:返回引擎管理器
     */
    protected DeviceResult getMasterManager() {
        return this.masterManager;
    }

    /**
     * Description:验证数据是否可用
     * @throws TuringSMIException
     */
    protected void verify() throws TuringSMIException {
        // verify runs outside the try in initTuringSMI, so this code 104 exception reaches the
        // caller; with a null context, checkSensors would fail instead.
        if (null == getModuleContext().getContext()) {
            throw new TuringSMIException(104, "the context is error");
        }
    }

    /**
     * Description:<br>
     * <pre>
     *    初始化SDK，验证数据，初始化SDK,发送初始化日志。
     * </pre>
     */
    public boolean initTuringSMI() throws TuringSMIException {
        // Stays false whenever init threw; the throwable is then passed to the crash handler under
        // init.
        boolean isSuccess = false;
        verify();
        try {
            init();
            isSuccess = true;
            // Reached only after init succeeded, so sensorsReady has already been filled in by
            // checkSensors.
            Log.d("TuringSMI","TuringSMI " + getSDKInfo() + "-" + getModuleContext().getSensorState().sensorsReady + "-" +
                    "false" + "_true"+"_true"+"_true"+"_true");
        } catch (Throwable t) {
            if (null != getModuleContext() && null != getModuleContext().getCrashHandler()) {
                getModuleContext().getCrashHandler().handleCatchException(t, "init");
            }
        }
        return isSuccess;
    }

    /**
     * Description:获取SDK信息
     * @return 返回SDK信息
     */
    public String getSDKInfo(){
        return "V_3_FFA815DC68EDD1EE_2020-07-16-05-11_301076_3";
    }

    /**
     * Description:异常上报.
     */
    @Override
    public boolean handleCatchException(Throwable throwable, String crashKey) {
        // Any failure while recording the crash is printed and swallowed, and the method returns
        // false, so crash reporting never throws back into its caller.
        try {
            return CrashCollector.getInstance().handleCrash(getModuleContext(), throwable, crashKey);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Description:检查传感器是否可用(Accelerometer,Gyroscope,Gravity)
     * <p>sensorMask 最低位始终为1，第i位表示第i个传感器可用</p>
     */
    private boolean checkSensors()
    {
        int[] iSensorsId = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY };
        // Stays true only if all three sensor types have a default sensor.
        boolean isSensorsReady = true;


        Context ctx = getModuleContext().getContext();
        SensorState sensorState = getModuleContext().getSensorState();

        int sensorMask = 1;

        if (sensorState != null)
        {
            SensorManager sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
            for (int i = 0; i < 3; i++)
            {
                Sensor sensor = sensorManager.getDefaultSensor(iSensorsId[i]);
                // Sensor i sets bit i + 1. For example, with accelerometer and gravity present but
                // no gyroscope, the mask is 1 | 1<<1 | 1<<3 = 11. Bit 0 is set either way.
                sensorMask |= (sensor != null ?1:0)<<(i + 1);
                isSensorsReady = isSensorsReady && (sensor != null);
            }

            sensorState.sensorsReady = isSensorsReady;
            sensorState.sensorMask = sensorMask;
        }
        return getModuleContext().getSensorState().sensorsReady;
    }

    /**
     * Description:设置回调并启动引擎采集，同时统计启动次数
     */
    protected boolean startMasterEngine(StartConfig.Builder startConfig, MasterDataCallback callBack) {

        boolean isSuccess = false;
        try {
            isSuccess = getMasterManager().start(startConfig, callBack);
        } catch (Throwable t) {
            if (null != getModuleContext() && null != getModuleContext().getCrashHandler()) {
                getModuleContext().getCrashHandler().handleCatchException(t, "start_ct");
            }
        }

        // Counted in slot 3 even when the start failed or threw.
        getModuleContext().getStatisticsManager().countStatistic(3, 1);
        return isSuccess;
    }

    /**
     * Description:core 数据回调处理，保存训练数据、构建上传数据结构、删除已上报的埋点
     * <pre>
     *
     *     1.把埋点和crash信息填入请求
     *     2.如果处于训练状态，则保存对应的训练样本（根据startConfig 的DataUsageType 判断）
     *     3.如果样本保存成功，则删除已填入的埋点与crash文件
     * </pre>
     */
    protected void handleDataCallBack(TrackReport trackReport,StartConfig.Builder startConfig){

        // This first snapshot is the map that deleteStatistics removes once the sample is saved.
        Map<File, String> objStatisticsMap = this.getStatistics();

        boolean isChanneled = buildStatisticsField(trackReport, getStatistics());

        // Only the first batch is attached; any other batches stay on disk for a later call.
        List<CrashRecord> reportCrashRecords = getReportCrash(1, getSDKInfo());
        CrashRecord crashRecord = null;
        if ((reportCrashRecords != null)
                && (!reportCrashRecords.isEmpty())) {
            crashRecord = reportCrashRecords.get(0);
        }
        boolean isCrashed = buildCrashField(trackReport, crashRecord);

        // Only training usage types save a sample; for any other type this is false, so the
        // attached statistics and crash files are kept although the report carries them.
        boolean bSavedTrainSample = storageTrainSample(startConfig.getDataUsageType(),startConfig.getGestureType(),startConfig.getUniqueId(),startConfig.getScenes(),trackReport);

        // Deletion waits for a saved sample, so data attached to a report that was never stored is
        // read again next time.
        if (bSavedTrainSample && isChanneled){
            deleteStatistics(objStatisticsMap);
        }
        if (bSavedTrainSample && isCrashed){
            deleteBuglyCrash(crashRecord);
        }
    }

    protected boolean storageTrainSample(DataUsageType dataUsageType, GestureType gestureType, String userId,
                                      int scene, TrackReport trackReport)
    {
        if (dataUsageType == DataUsageType.DATA_USAGE_TYPE_TRAIN
                || dataUsageType == DataUsageType.DATA_USAGE_TYPE_IDENTIFY_TRAIN){

            // The gesture tag is added to the report itself before saving, and
            // getAndDeleteGestureFeature can recover it after loading.
            TrackReport newRequest = buildGestureFeature(gestureType,trackReport);
            return getModuleContext().getDataStorage().saveScene(scene,newRequest);
        }
        return false;
    }

    protected UploadResult buildUploadResult(boolean isSuccess, int requestCode, JceStruct response, DataUsageType dataUsageType){

        UploadResult.IdentifyResult result = null;
        int iRetCode = requestCode;

        // A ConfigResult response replaces requestCode with its own code. Success with code 0 and
        // an identify usage gives code 0 with level, ratio and properties. Training usage gives
        // code 0 with a null result. A failed request keeps requestCode and a null result.
        if (isSuccess && response instanceof ConfigResult) {
            ConfigResult objRspConfig = (ConfigResult) response;
            iRetCode = objRspConfig.code;

            if (dataUsageType != DataUsageType.DATA_USAGE_TYPE_TRAIN) {
                result = new UploadResult.IdentifyResult(objRspConfig.level, objRspConfig.ratio, objRspConfig.properties);
            }
        }
        return new UploadResult(iRetCode, result);
    }

    protected boolean uploadSamplesByScenes(Object onlyId,int scene) {

        Map<TrackReport, String> trackReports = this.getModuleContext().getDataStorage().loadScene(scene);
        // True whenever stored samples were found, whatever happens to each upload, because
        // uploadLocalSample reports nothing back.
        if (trackReports != null && !trackReports.isEmpty()) {

            for (Map.Entry<TrackReport, String> entry : trackReports.entrySet()) {
                this.uploadLocalSample(onlyId, entry.getKey(), entry.getValue());
            }

            return true;
        }
        return false;
    }

    /**
     * Description: 上传本地保存的样本
     * @param scene
     * @param sample
     * @param path
     */
    protected abstract void uploadLocalSample(Object scene,TrackReport sample,String path);

    /**
     * Description: 获取上报crash信息
     * @param reportSize the report size
     * @param sdkInfo the sdkInfo
     * @return the list
     */
    protected List<CrashRecord> getReportCrash(int reportSize, String sdkInfo)
    {
        // A reportSize of 1 reads at most 5 files through scaleCount.
        return CrashCollector.getInstance().getCrashRecords(getModuleContext(), CrashCollector.scaleCount(reportSize), sdkInfo);
    }

    protected void deleteBuglyCrash(CrashRecord report)
    {

        // Null or empty paths are skipped, and a record without paths deletes nothing.
        if ((report != null)
                && (report.crashFiles != null)
                && (!report.crashFiles.isEmpty())){
            for (String filePath : report.crashFiles)
            {
                if (!TextUtils.isEmpty(filePath)) {
                    TuringUtil.deleteFile(filePath);
                }
            }
        }
    }

    /**
     * Appends to the given report in place and returns the same object; gestureType must be
     * non-null because its string form is stored.
     */
    private TrackReport buildGestureFeature(GestureType gestureType, TrackReport trackReport)
    {
        if (trackReport == null) {
            return trackReport;
        }
        if (trackReport.extras == null) {
            trackReport.extras = new ArrayList();
        }
        ExtraEntry objEntry = new ExtraEntry();
        objEntry.key = DF_KEY_GESTURE;
        objEntry.value = gestureType.toString();
        trackReport.extras.add(objEntry);

        return trackReport;
    }

    protected GestureType getAndDeleteGestureFeature(TrackReport trackReport)
    {
        if ((trackReport == null)
                || (trackReport.extras == null)
                || (trackReport.extras.isEmpty())) {
            return null;
        }

        int i;
        ExtraEntry extraEntry = null;
        // Scans from the end so the latest tag wins; extraEntry is reset on each miss, so it is
        // null after the loop when no tag exists.
        for (i = trackReport.extras.size() - 1; i >= 0; i--) {
            extraEntry = trackReport.extras.get(i);
            if ((extraEntry.key != null) &&  (TextUtils.equals(extraEntry.key, DF_KEY_GESTURE))) {

                break;
            }
            extraEntry = null;
        }
        if (extraEntry == null) {
            return null;
        }
        trackReport.extras.remove(extraEntry);
        // Only the MULTI string maps back to MULTI; any other stored value, including an unknown
        // one, is read as SINGLE.
        if (TextUtils.equals(extraEntry.value, GestureType.GESTURETYPE_MULTI.toString())) {
            return GestureType.GESTURETYPE_MULTI;
        }
        return GestureType.GESTURETYPE_SINGLE;
    }

    protected Map<File, String> getStatistics() {
        return this.mModuleContext.getStatisticsManager().getStatistics();
    }

    protected boolean buildStatisticsField(TrackReport trackReport, Map<File, String> statisticsMap) {

        if ((trackReport == null)
                || (statisticsMap == null)
                || (statisticsMap.isEmpty())) {
            return false;
        }
        // cs_ 计数文件合并累加，其它内容用“|”拼接
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<File, String>> iterator = statisticsMap.entrySet().iterator();
        // A fresh counter, separate from the live one in StatisticsManager, so merging here
        // changes no stored counts.
        StatisticsCounter counter = new StatisticsCounter();
        while (iterator.hasNext()) {
            Map.Entry<File, String> entry = iterator.next();
            if (!counter.mergeFromFile(entry.getKey(), entry.getValue())) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(entry.getValue());
            }
        }
        // Example: files cs_1 with "1_2", cs_2 with "3" and x with "abc" give "abc|4_2________";
        // plain entries appear in map iteration order.
        String counters = counter.joinCounters();
        if (!TextUtils.isEmpty(counters)) {
            if (sb.length() > 0) {
                sb.append("|");
            }
            sb.append(counters);
        }
        String val = sb.toString();
        if (TextUtils.isEmpty(val)) {
            return false;
        }
        // Overwrites any earlier channel value.
        trackReport.channel = val;
        return true;
    }

    protected void deleteStatistics(Map<File, String> statisticsMap) {
        this.mModuleContext.getStatisticsManager().removeStatistics(statisticsMap);
    }

    protected boolean buildCrashField(TrackReport trackReport, CrashRecord crashRecord)
    {
        if ((trackReport == null) || (crashRecord == null) || (crashRecord.crashData == null)) {
            return false;
        }
        // Replaces any earlier payload; only the encoded crash bytes are carried, not the file
        // paths.
        trackReport.payload = crashRecord.crashData;

        return true;
    }

    protected TrackReport buildCrashReq(CrashRecord crashRecord, Map<File, String> statisticsMap) {

        if (crashRecord == null) {
            return null;
        }
        // A standalone report just for a crash batch, marked by the usage entry below.
        TrackReport trackReport = new TrackReport();

        //构建设备信息。
        TuringUtil.fillRequest(getModuleContext(), trackReport, DataUsageType.DATA_USAGE_TYPE_TRAIN);

        //标记用途为crash上报。
        ArrayList<ExtraEntry> usages = new ArrayList<>();
        ExtraEntry objUsage = new ExtraEntry();
        objUsage.key = "usage";
        objUsage.value = "crashVal";
        usages.add(objUsage);
        // extras is the same list object as usages, so the device id entry added next also lands
        // in the report.
        trackReport.extras = usages;
        ExtraEntry objRequestInfo = TuringUtil.getDeviceIdEntry();
        if (objRequestInfo != null) {
            usages.add(objRequestInfo);
        }
        buildCrashField(trackReport, crashRecord);
        // Statistics are optional here; a null or empty map leaves channel unset and the report is
        // still returned.
        buildStatisticsField(trackReport, statisticsMap);
        return trackReport;

    }

    protected TuringAsyncWorker buildTuringAsyncWorker(){
        // Each call makes a new worker; init calls this once.
        return new TuringAsyncWorker(this.getModuleContext(), "turing_smi", 5);
    }
}
