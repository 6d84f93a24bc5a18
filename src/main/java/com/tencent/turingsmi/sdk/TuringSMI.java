/*
 * Extends TuringEngine with the upload side. start registers a callback that, for each report,
 * either uploads it or delivers a result straight away. uploadSamples, uploadLocalSample and
 * reportCrash route stored data through the same private upload, which sends through the one
 * SharksClient set up in init. Every outcome becomes an UploadResult handed to the module
 * context's job. Stored samples and crash data are deleted only after the backend accepts them.
 */
package com.tencent.turingsmi.sdk;

import android.content.Context;

import com.tencent.turing.ConfigResult;
import com.tencent.turing.CrashRecord;
import com.tencent.turing.JceStruct;
import com.tencent.turing.MasterDataCallback;
import com.tencent.turing.SharksClient;
import com.tencent.turing.TrackReport;
import com.tencent.turing.TuringEngine;
import com.tencent.turing.TuringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The library's entry point. An app calls initTuringSMI() once, then start and stop a session per
 * gesture task; every result reaches the app's TuringSMIJob. Reports of identify sessions, stored
 * training samples and crash reports go to the backend through SharksClient.
 */
public class TuringSMI extends TuringEngine {
    /**
     * There is one client per engine, set up in init with the context and 15000.
     */
    private final SharksClient sharksClient = new SharksClient();

    public TuringSMI(Context context, TuringSMIJob job) {
        super(context, job);
    }

    @Override
    protected void init() {
        super.init();
        sharksClient.init(getModuleContext().getContext(), 15000);
    }

    public boolean start(final StartConfig.Builder config) throws TuringSMIException {
        // verify runs before anything else and may throw; after that, start returns whatever
        // startMasterEngine reports.
        verify();
        return startMasterEngine(config, new MasterDataCallback() {
            @Override
            public void onMasterDataCallBack(int code, TrackReport report) {
                DataUsageType usage = config.getDataUsageType();
                // A nonzero code or a null report is delivered as a failure with that code,
                // whatever the usage, and nothing is uploaded.
                if (code != 0 || report == null) {
                    deliver(buildUploadResult(false, code, null, usage));
                    return;
                }
                // Every successful report goes through handleDataCallBack before any upload,
                // whatever the usage.
                handleDataCallBack(report, config);
                if (usage == DataUsageType.DATA_USAGE_TYPE_IDENTIFY || usage == DataUsageType.DATA_USAGE_TYPE_IDENTIFY_TRAIN) {
                    upload(config.getGestureType(), report, usage, null);
                } else {
                    // For training-only use the app still gets a result, built with success false
                    // and code 0.
                    deliver(buildUploadResult(false, code, null, usage));
                }
            }
        });
    }

    public boolean stop(StopConfig.Builder config) {
        // Without a master manager this returns false and stops nothing.
        return getMasterManager() != null && getMasterManager().stop(config);
    }

    public boolean reset() {
        return getMasterManager() != null && getMasterManager().resetEngine();
    }

    /** Sends the training samples stored for the scene; false when there are none. */
    public boolean uploadSamples(int scene) {
        return uploadSamplesByScenes(scene, scene);
    }

    @Override
    protected void uploadLocalSample(Object scene, TrackReport sample, final String path) {
        // The gesture feature is read and removed from the sample before upload, and it picks the
        // command pair.
        GestureType gesture = getAndDeleteGestureFeature(sample);
        upload(gesture, sample, DataUsageType.DATA_USAGE_TYPE_TRAIN, new Runnable() {
            @Override
            public void run() {
                // The file is deleted only once the backend accepts the sample; after a failed
                // upload it remains for a later attempt.
                TuringUtil.deleteFile(path);
            }
        });
    }

    /** Sends the first stored crash record, with the statistics; false when there is none. */
    public boolean reportCrash() {
        List<CrashRecord> records = getReportCrash(1, getSDKInfo());
        if (records == null || records.isEmpty()) {
            return false;
        }
        final CrashRecord record = records.get(0);
        final Map<File, String> statistics = getStatistics();
        // A crash goes as a single-gesture training upload. Only the statistics captured here are
        // deleted on success, not any gathered later.
        upload(GestureType.GESTURETYPE_SINGLE, buildCrashReq(record, statistics), DataUsageType.DATA_USAGE_TYPE_TRAIN,
                new Runnable() {
                    @Override
                    public void run() {
                        deleteBuglyCrash(record);
                        deleteStatistics(statistics);
                    }
                });
        // true only means that an upload was started; the outcome reaches the app through its job.
        return true;
    }

    /** Sends a report under the gesture's command pair; onSuccess runs once the backend accepted it. */
    private void upload(GestureType gesture, TrackReport report, final DataUsageType usage, final Runnable onSuccess) {
        // Each reply is decoded into a fresh ConfigResult.
        sharksClient.request(TuringUtil.getGestureCode(gesture), TuringUtil.getGestureCodeLegacy(gesture), report,
                new ConfigResult(), new ISharksCallBack() {
                    @Override
                    public void onFinish(int resultCode, int cmd, int serverCode, int serverStatus, JceStruct response) {
                        // onSuccess runs before the job hears of the result, so the deletions are
                        // done by the time the app is told.
                        if (resultCode == 0 && onSuccess != null) {
                            onSuccess.run();
                        }
                        deliver(buildUploadResult(resultCode == 0, resultCode, response, usage));
                    }
                });
    }

    private void deliver(UploadResult result) {
        TuringSMIJob job = getModuleContext().getJob();
        // With no job set, the result is dropped.
        if (job != null) {
            job.onResult(result);
        }
    }
}
