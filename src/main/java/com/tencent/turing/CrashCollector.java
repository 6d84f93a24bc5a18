/*
 * Turns throwables into serialized crash details saved per scene, then reads them back in upload
 * batches. handleCrash analyzes the throwable's stack, thread and process, and saves the result
 * once for the scene derived from the stack. getCrashRecords decodes up to maxCount saved files
 * and groups them five per CrashRecord. Each record carries the encoded upload bytes plus the
 * paths of its source files, so callers can delete those files later. One lazily created instance
 * is shared.
 */
package com.tencent.turing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
* Description:收集、保存并打包crash信息
*/
public class CrashCollector {

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile CrashCollector instance = null;

    private CrashAnalyzer crashAnalyzer;

    private CrashCollector() {
        this.crashAnalyzer = new CrashAnalyzer();
    }

    public static CrashCollector getInstance() {
        if (instance == null) {
            synchronized (CrashCollector.class) {
                if (instance == null) {
                    instance = new CrashCollector();
                }
            }
        }
        return instance;
    }

    /**
     * For example, 1 gives 5, and 0 or less gives 0. TuringEngine passes the result to
     * getCrashRecords as the most files to read.
     */
    public static int scaleCount(int count) {
        if (count <= 0) {
            return 0;
        }
        return 5 * count;
    }

    /**
     * Description:<br>
     * <pre>
     *     处理出现的异常，保存crash信息
     * </pre>
     */
    public final boolean handleCrash(ModuleContext context, Throwable throwable, String crashKey) {

        if (context == null) {
            return false;
        }

        String stackInfo = CrashAnalyzer.getStackInfo(throwable, "com.tencent");
        Context ctx = context.getContext();
        CrashAnalyzer.CrashInfo info = CrashAnalyzer.CrashInfo.create().setStack(stackInfo).setThreadName(Thread.currentThread().getName()).setProcessName(TuringUtil.getProcessName(ctx));

        CrashDetail result = this.crashAnalyzer.analyze(ctx, throwable, info);
        int scene = CrashAnalyzer.getCrashScene(stackInfo);
        // A scene of -1 means the stack matched no scene; nothing is saved, yet the method still
        // returns true.
        if (-1 != scene) {
            context.getDataStorage().saveSceneOnce(scene, result);
        }

        return true;
    }

    /**
     * Description:读取场景下保存的crash文件，反序列化后每满5个打包为一个CrashRecord
     */
    public final List<CrashRecord> getCrashRecords(ModuleContext context, int maxCount, String sdkInfo) {

        if (context == null) {
            return null;
        }

        List<String> paths = context.getDataStorage().listSceneFiles(maxCount);
        // A null context or no files gives null; past this point the list can still end up empty,
        // for example when every file decodes to nothing.
        if ((paths == null) || (paths.isEmpty())) {
            return null;
        }
        List<CrashRecord> records = new ArrayList<>();
        ArrayList<String> crashFiles = new ArrayList<>();
        ArrayList<CrashDetail> crashDetails = new ArrayList<>();
        for (String key : paths) {

            byte[] val = FileUtils.decode(key);
            if ((val == null) || (val.length <= 0)) continue;
            CrashDetail crashResult = new CrashDetail();
            crashResult.readFrom(new JceInputStream(val));

            crashFiles.add(key);
            crashDetails.add(crashResult);

            // Batches of five: with 7 readable files the loop emits one record after the fifth
            // file, and the flush below emits the other two. If building fails, the lists are not
            // cleared, so later files join the same growing batch.
            if (crashDetails.size() < 5) {
                continue;
            }
            CrashRecord crashRecord = buildCrashRecord(context, sdkInfo, crashDetails, crashFiles);
            if (crashRecord == null) {
                continue;
            }
            records.add(crashRecord);
        }
        // Flushes the remainder; with an exact multiple of five the lists are already empty and
        // this returns null.
        CrashRecord crashRecord = buildCrashRecord(context, sdkInfo, crashDetails, crashFiles);
        if (crashRecord != null) {
            records.add(crashRecord);
        }
        return records;
    }

    private CrashRecord buildCrashRecord(ModuleContext context, String sdkInfo, ArrayList < CrashDetail > crashDetails, ArrayList <String > crashFiles){

        if ((crashDetails == null) || (crashDetails.isEmpty())) {
            return null;
        }

        byte[] uploadData = null;
        Context ctx = context.getContext();
        if((ctx == null) || (crashDetails==null) || (crashDetails.isEmpty())){
            uploadData = null;
        }else{

            byte[] val = CrashAnalyzer.encodeCrashList(crashDetails);

            uploadData = CrashAnalyzer.buildUploadData(CrashAnalyzer.AppInfo.create().setPackageName("com.tencent.turingsmi").setAppInfo("V_301076_FFA815DC68EDD1EE_3_" + TuringUtil.getPackageName(ctx) + "_" + TuringUtil.getVersionCode(ctx)).setVersion("1.0.0").setChannel("3"), val);
        }

        if (uploadData == null) return null;

        CrashRecord crashRecord = new CrashRecord();
        crashRecord.crashData = uploadData;
        // The paths are copied before the shared list is cleared, so the record keeps its own list
        // while the caller's lists start the next batch empty.
        crashRecord.crashFiles = new ArrayList(crashFiles);
        crashFiles.clear();
        crashDetails.clear();

        return crashRecord;

    }
}
