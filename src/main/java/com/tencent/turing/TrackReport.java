/*
 * Serializes a full track report in tagged JCE format. Session id, version, usage type and
 * platform at tags 0, 1, 5 and 9 are always written; every other field is written only when
 * non-zero or non-null. readFrom decodes the same tags in ascending order, with only tags 0 and 1
 * required. Nested lists and structs are decoded through static templates that are built on the
 * first read and shared by every instance.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * Serializable report holding the segments and metadata of a track.
 */
public final class TrackReport extends JceStruct {

    public TrackReport() {
    }

    public String sessionId = "";
    public int version = 0;
    public long startTime = 0;
    /**
     * Both segment splitters work on segments.get(0) and its first batch.
     */
    public ArrayList<SegmentRecord> segments = null;
    public long endTime = 0;
    public int usageType = 0;
    public int scenes = 0;
    public int retryCount = 0;
    public String deviceId = "";
    public int platform = 0;
    public String brand = "";
    public String model = "";
    /**
     * Additional key-value metadata.
     */
    public ArrayList<ExtraEntry> extras = null;
    public int versionCode = 0;
    public String appKey = "";
    public String packageName = "";
    public String subscriberId = "";
    public String fingerprint = "";
    public int sdkInt = 0;
    /**
     * carrier has no accessor in this class; only readFrom sets it, and writeTo emits it at tag
     * 20.
     */
    private String carrier = "";
    public int batteryLevel = 0;
    public ClientAttachHeader header = null;
    public String imei = "";
    public byte[] payload = null;
    public String channel = "";

    @Override
    public void writeTo(JceOutputStream encoder) {
        encoder.writeString(sessionId, 0);
        encoder.write(version, 1);
        if (startTime != 0) {
            encoder.write(startTime, 2);
        }
        if (segments != null) {
            encoder.write(segments, 3);
        }
        if (endTime != 0) {
            encoder.write(endTime, 4);
        }
        encoder.write(usageType, 5);
        if (scenes != 0) {
            encoder.write(scenes, 6);
        }
        if (retryCount != 0) {
            encoder.write(retryCount, 7);
        }
        // String fields are written only when non-null, so a null string leaves its tag out of the
        // stream.
        if (deviceId != null) {
            encoder.writeString(deviceId, 8);
        }
        encoder.write(platform, 9);
        if (brand != null) {
            encoder.writeString(brand, 10);
        }
        if (model != null) {
            encoder.writeString(model, 11);
        }
        if (extras != null) {
            encoder.write(extras, 12);
        }
        // Tag 13 is neither written nor read, so the numbering jumps from extras at 12 to
        // versionCode at 14. A new field must not reuse a tag that readFrom already assigns.
        if (versionCode != 0) {
            encoder.write(versionCode, 14);
        }
        if (appKey != null) {
            encoder.writeString(appKey, 15);
        }
        if (packageName != null) {
            encoder.writeString(packageName, 16);
        }
        if (subscriberId != null) {
            encoder.writeString(subscriberId, 17);
        }
        if (fingerprint != null) {
            encoder.writeString(fingerprint, 18);
        }
        if (sdkInt != 0) {
            encoder.write(sdkInt, 19);
        }
        if (carrier != null) {
            encoder.writeString(carrier, 20);
        }
        if (batteryLevel != 0) {
            encoder.write(batteryLevel, 21);
        }
        if (header != null) {
            encoder.write(header, 22);
        }
        if (imei != null) {
            encoder.writeString(imei, 23);
        }
        if (payload != null) {
            encoder.write(payload, 24);
        }
        if (channel != null) {
            encoder.writeString(channel, 25);
        }
    }

    @Override
    public void readFrom(JceInputStream reader) {
        sessionId = reader.readString(0, true);
        // Only tags 0 and 1 are required. Each optional numeric read falls back to the field's
        // current value, which on a new instance is its initializer.
        version = reader.read(version, 1, true);
        startTime = reader.read(startTime, 2, false);
        // The one-element list tells readObject to decode tag 3 as a list of SegmentRecord.
        if (cache_segments == null) {
            cache_segments = new ArrayList<>();
            SegmentRecord segmentPrototype = new SegmentRecord();
            cache_segments.add(segmentPrototype);
        }
        segments = (ArrayList<SegmentRecord>) reader.readObject(cache_segments, 3, false);
        endTime = reader.read(endTime, 4, false);
        usageType = reader.read(usageType, 5, false);
        scenes = reader.read(scenes, 6, false);
        retryCount = reader.read(retryCount, 7, false);
        deviceId = reader.readString(8, false);
        platform = reader.read(platform, 9, false);
        brand = reader.readString(10, false);
        model = reader.readString(11, false);
        if (cache_extras == null) {
            cache_extras = new ArrayList<>();
            ExtraEntry extraPrototype = new ExtraEntry();
            cache_extras.add(extraPrototype);
        }
        extras = (ArrayList<ExtraEntry>) reader.readObject(cache_extras, 12, false);
        versionCode = reader.read(versionCode, 14, false);
        appKey = reader.readString(15, false);
        packageName = reader.readString(16, false);
        subscriberId = reader.readString(17, false);
        fingerprint = reader.readString(18, false);
        sdkInt = reader.read(sdkInt, 19, false);
        carrier = reader.readString(20, false);
        batteryLevel = reader.read(batteryLevel, 21, false);
        if (cache_header == null) {
            cache_header = new ClientAttachHeader();
        }
        // The header at tag 22 is decoded against the same kind of shared template that
        // ConfigResult uses at tag 5.
        header = (ClientAttachHeader) reader.read(cache_header, 22, false);
        imei = reader.readString(23, false);
        if (cache_payload == null) {
            cache_payload = new byte[1];
            cache_payload[0] = 0;
        }
        payload = reader.readBytes(24, false);
        channel = reader.readString(25, false);
    }

    private static ArrayList<SegmentRecord> cache_segments;
    private static ArrayList<ExtraEntry> cache_extras;
    private static ClientAttachHeader cache_header;
    private static byte[] cache_payload;
}
