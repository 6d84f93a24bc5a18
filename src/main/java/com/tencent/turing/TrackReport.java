package com.tencent.turing;

import java.util.ArrayList;

/**
 * Serializable report holding the segments and metadata of a track.
 */
public final class TrackReport extends JceStruct {

    public TrackReport() {
    }

    /**
     * Field tags 0–25 are fixed wire identifiers and tag 13 is unused. Renumbering breaks
     * compatibility with already-encoded reports.
     */
    public String sessionId = "";
    public int version = 0;
    public long startTime = 0;
    public ArrayList<SegmentRecord> segments = null;
    public long endTime = 0;
    public int status = 0;
    public int errorCode = 0;
    public int retryCount = 0;
    public String deviceId = "";
    public int platform = 0;
    public String appVersion = "";
    public String osVersion = "";
    /**
     * Additional key-value metadata.
     */
    public ArrayList<ExtraEntry> extras = null;
    public int flags = 0;
    public String model = "";
    public String brand = "";
    public String manufacturer = "";
    public String locale = "";
    public int networkType = 0;
    /**
     * Private, yet still encoded and decoded at tag 20.
     */
    private String carrier = "";
    public int batteryLevel = 0;
    public RequestHeader2 header = null;
    public String region = "";
    public byte[] payload = null;
    public String channel = "";

    @Override
    public void writeTo(JceOutputStream encoder) {
        // sessionId and version are always written, and readFrom requires both.
        encoder.writeString(sessionId, 0);
        encoder.write(version, 1);
        // Zero numbers and null objects are omitted. A reader passes the field's current value as
        // the default, so a fresh object decodes them back to 0.
        if (startTime != 0) {
            encoder.write(startTime, 2);
        }
        if (segments != null) {
            encoder.write(segments, 3);
        }
        if (endTime != 0) {
            encoder.write(endTime, 4);
        }
        encoder.write(status, 5);
        if (errorCode != 0) {
            encoder.write(errorCode, 6);
        }
        if (retryCount != 0) {
            encoder.write(retryCount, 7);
        }
        if (deviceId != null) {
            encoder.writeString(deviceId, 8);
        }
        encoder.write(platform, 9);
        if (appVersion != null) {
            encoder.writeString(appVersion, 10);
        }
        if (osVersion != null) {
            encoder.writeString(osVersion, 11);
        }
        if (extras != null) {
            encoder.write(extras, 12);
        }
        if (flags != 0) {
            encoder.write(flags, 14);
        }
        if (model != null) {
            encoder.writeString(model, 15);
        }
        if (brand != null) {
            encoder.writeString(brand, 16);
        }
        if (manufacturer != null) {
            encoder.writeString(manufacturer, 17);
        }
        if (locale != null) {
            encoder.writeString(locale, 18);
        }
        if (networkType != 0) {
            encoder.write(networkType, 19);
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
        if (region != null) {
            encoder.writeString(region, 23);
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
        version = reader.read(version, 1, true);
        startTime = reader.read(startTime, 2, false);
        // A static one-element prototype list tells readObject the element type. It is built
        // lazily once and shared by all instances.
        if (cache_segments == null) {
            cache_segments = new ArrayList<>();
            SegmentRecord segmentPrototype = new SegmentRecord();
            cache_segments.add(segmentPrototype);
        }
        segments = (ArrayList<SegmentRecord>) reader.readObject(cache_segments, 3, false);
        endTime = reader.read(endTime, 4, false);
        status = reader.read(status, 5, false);
        errorCode = reader.read(errorCode, 6, false);
        retryCount = reader.read(retryCount, 7, false);
        deviceId = reader.readString(8, false);
        platform = reader.read(platform, 9, false);
        appVersion = reader.readString(10, false);
        osVersion = reader.readString(11, false);
        if (cache_extras == null) {
            cache_extras = new ArrayList<>();
            ExtraEntry extraPrototype = new ExtraEntry();
            cache_extras.add(extraPrototype);
        }
        extras = (ArrayList<ExtraEntry>) reader.readObject(cache_extras, 12, false);
        flags = reader.read(flags, 14, false);
        model = reader.readString(15, false);
        brand = reader.readString(16, false);
        manufacturer = reader.readString(17, false);
        locale = reader.readString(18, false);
        networkType = reader.read(networkType, 19, false);
        carrier = reader.readString(20, false);
        batteryLevel = reader.read(batteryLevel, 21, false);
        if (cache_header == null) {
            cache_header = new RequestHeader2();
        }
        header = (RequestHeader2) reader.read(cache_header, 22, false);
        region = reader.readString(23, false);
        if (cache_payload == null) {
            cache_payload = new byte[1];
            cache_payload[0] = 0;
        }
        payload = (byte[]) reader.readBytes(24, false);
        channel = reader.readString(25, false);
    }

    private static ArrayList<SegmentRecord> cache_segments;
    private static ArrayList<ExtraEntry> cache_extras;
    private static RequestHeader2 cache_header;
    private static byte[] cache_payload;
}
