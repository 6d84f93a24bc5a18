/*
 * Base class for tasks that turn collected points and sensor samples into a TrackReport and hand
 * it to a DeviceResult. Subclasses implement process. buildPacket wraps one batch and copies of
 * the sample and value lists into a single-segment report. shouldDrop rejects reports that lack
 * required parts or exceed a byte limit. deliver stamps the report with session data, client
 * extras and a device-id entry, then forwards it and counts the outcome. The start config is read
 * from the engine once, in the constructor.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.ClientAttachInfo;
import com.tencent.turingsmi.sdk.StartConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class EngineTask {
    protected BaseEngine engine;
    protected StartConfig.Builder startConfig;
    protected ModuleContext mModuleContext;
    /**
     * Per-task counter that buildPacket increments before storing it, so the first report of a
     * task carries count 1.
     */
    private int sequence;

    public EngineTask(ModuleContext moduleContext, BaseEngine engine) {
        this.mModuleContext = moduleContext;
        this.engine = engine;
        this.startConfig = this.engine.getStartConfig();
    }

    public abstract void process(HashMap<Integer, List<LocationPoint>> points, List<SensorSample> samples, List<SensorValues> values, DeviceResult deviceResult);

    public void clearCaches() {
    }

    /**
     * True when either the point map or the sample list is null or empty. Sensor values are not
     * checked.
     */
    protected static boolean isEmptyData(HashMap<Integer, List<LocationPoint>> points, List<SensorSample> samples) {
        return points == null || points.isEmpty() || samples == null || samples.isEmpty();
    }

    /**
     * Nothing is stamped, forwarded or counted when result is null. A null report is still
     * forwarded, only without session or client data.
     */
    protected final void deliver(int code, TrackReport report, DeviceResult result) {
        if (result != null) {
            TuringUtil.fillRequest(this.mModuleContext, report, this.startConfig.getDataUsageType());
            if (report != null && this.startConfig != null) {
                report.sessionId = this.startConfig.getUniqueId();
                report.scenes = this.startConfig.getScenes();
                // Client features are appended to extras. While a provider exists a header is
                // always attached, even an empty one when it returns no attach info.
                if (null != this.startConfig.getClientProvider()) {
                    if (report.extras == null) {
                        report.extras = new ArrayList();
                    }
                    report.extras.addAll(TuringUtil.toKeyValuePairs(this.startConfig.getClientProvider().clientFeatures()));
                    ClientAttachInfo attach = this.startConfig.getClientProvider().clientAttachInfo();
                    ClientAttachHeader header = new ClientAttachHeader();
                    if (attach != null) {
                        header.requestSeq = attach.requestSeq;
                        header.metaData = attach.metaData;
                    }
                    report.header = header;
                }
                // The device-id entry is added after any client features, creating the list if the
                // provider added nothing.
                ExtraEntry extra = TuringUtil.getDeviceIdEntry();
                if (extra != null) {
                    if (report.extras == null) {
                        report.extras = new ArrayList();
                    }
                    report.extras.add(extra);
                }
            }
            result.forwardMasterData(code, report);
            // Chooses the statistic type from the result code: 106 counts as 6, 0 as 4, and any
            // other code as 5.
            int type = code == 106 ? 6 : code == 0 ? 4 : 5;
            this.mModuleContext.getStatisticsManager().countStatistic(type, 1);
        }
    }

    /**
     * Both times come from the wall clock at build time. The sample and value lists are copied, so
     * later changes by the caller leave the report alone, and null or empty lists leave those
     * record fields unset.
     */
    protected final TrackReport buildPacket(BatchInfo batch, List<SensorSample> samples, List<SensorValues> values) {
        TrackReport report = new TrackReport();
        report.startTime = System.currentTimeMillis();
        SegmentRecord record = new SegmentRecord();
        record.timestamp = System.currentTimeMillis();
        ArrayList batches = new ArrayList();
        batches.add(batch);
        record.batches = batches;
        this.sequence++;
        record.count = this.sequence;
        if (samples != null && !samples.isEmpty()) {
            record.sensorSamples = new ArrayList(samples);
        }
        if (values != null && !values.isEmpty()) {
            record.sensorValues = new ArrayList(values);
        }
        ArrayList segments = new ArrayList();
        segments.add(record);
        report.segments = segments;
        return report;
    }

    /**
     * Drops the report when the first segment, its first batch, that batch's first point or the
     * first sensor sample is missing or null. Sensor values are optional.
     */
    protected final boolean shouldDrop(TrackReport report, int maxBytes) {
        boolean invalid = report == null
                || report.segments == null
                || report.segments.isEmpty()
                || null == report.segments.get(0);
        if (!invalid) {
            SegmentRecord record = report.segments.get(0);
            invalid = record.batches == null
                    || record.batches.isEmpty()
                    || null == record.batches.get(0);
            if (!invalid) {
                BatchInfo batch = record.batches.get(0);
                invalid = batch.points == null
                        || batch.points.isEmpty()
                        || null == batch.points.get(0);
                if (!invalid) {
                    invalid = record.sensorSamples == null
                            || record.sensorSamples.isEmpty()
                            || null == record.sensorSamples.get(0);
                }
            }
        }
        if (invalid) {
            return true;
        }
        // Serialises the report only after the structural checks pass. A null byte array is kept,
        // and a size such as 2049 against a maxBytes of 2048 is dropped.
        byte[] bytes = report.toByteArray();
        return bytes != null && bytes.length > maxBytes;
    }
}
