/*
 * Checks that JCE structs decode back to the same bytes and field values, including NaN, negative
 * numbers, nested lists and absent optional fields. It also checks that a reader skips tags it
 * does not ask for, that a missing required field makes the decode fail, and that TimerTask hands
 * a throw to handleCatchException.
 */
package com.tencent.turing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The JCE codec's round trips and TimerTask's error routing. */
public class CodecTest {

    /**
     * Fills nested structs, lists, floats, doubles, longs, strings and a byte array. Each list
     * gets a default element as well, so that all-default structs go through too.
     */
    static TrackReport fullReport() {
        LocationPoint point = new LocationPoint();
        point.type = 2;
        point.x = 1.5f;
        point.z = -3f;
        point.timestamp = 123456789L;
        BatchInfo batch = new BatchInfo();
        batch.startTime = 100;
        batch.points = new ArrayList<>(Arrays.asList(point, new LocationPoint()));
        batch.screenState = 1;
        SensorSample sample = new SensorSample();
        sample.eventType = 3;
        // JUnit's float assertEquals counts NaN as equal to NaN, so the later check shows that NaN
        // survives.
        sample.valueX = Float.NaN;
        sample.valueY = 7f;
        sample.timestamp = 99;
        sample.sequence = 4;
        SensorValues values = new SensorValues();
        values.startTime = 5;
        values.values = new ArrayList<>(Arrays.asList(0.25, -1.0));
        SegmentRecord segment = new SegmentRecord();
        segment.timestamp = 77;
        segment.batches = new ArrayList<>(Arrays.asList(batch));
        segment.count = 2;
        segment.sensorSamples = new ArrayList<>(Arrays.asList(sample));
        segment.sensorValues = new ArrayList<>(Arrays.asList(values));
        segment.screenInfo = new ScreenInfo();
        segment.screenInfo.screenOrientation = 12;
        segment.screenInfo.screenWidth = 360.5f;
        ExtraEntry extra = new ExtraEntry();
        extra.key = "splitingPoints";
        extra.value = "1.5-2.75";
        TrackReport report = new TrackReport();
        report.sessionId = "user";
        report.version = 301076;
        report.segments = new ArrayList<>(Arrays.asList(segment, new SegmentRecord()));
        report.extras = new ArrayList<>(Arrays.asList(extra));
        report.header = new ClientAttachHeader();
        report.header.requestSeq = "seq-1";
        report.payload = new byte[] {1, 2, 3};
        report.channel = "1_1__1______";
        report.sdkInt = 35;
        return report;
    }

    @Test
    public void trackReportSurvivesARoundTrip() {
        TrackReport sent = fullReport();
        byte[] bytes = sent.toByteArray();
        TrackReport read = TuringUtil.deserialize(bytes, new TrackReport());
        // Re-encoding the decoded report must give identical bytes, which catches any field lost
        // or altered on the way.
        assertArrayEquals(bytes, read.toByteArray());
        SegmentRecord segment = read.segments.get(0);
        LocationPoint point = segment.batches.get(0).points.get(0);
        assertEquals(-3f, point.z, 0f);
        assertEquals(123456789L, point.timestamp);
        assertEquals(Float.NaN, segment.sensorSamples.get(0).valueX, 0f);
        assertEquals(-1.0, segment.sensorValues.get(0).values.get(1), 0);
        assertEquals(360.5f, segment.screenInfo.screenWidth, 0f);
        // The default second segment comes back with batches null, not as an empty list.
        assertNull(read.segments.get(1).batches);
        assertEquals("1.5-2.75", read.extras.get(0).value);
        assertEquals("seq-1", read.header.requestSeq);
        assertArrayEquals(new byte[] {1, 2, 3}, read.payload);
        assertEquals(35, read.sdkInt);
    }

    @Test
    public void responseBodySurvivesARoundTripAndSkipsUnknownFields() {
        ConfigResult config = new ConfigResult();
        config.level = 3;
        config.properties = new java.util.HashMap<>();
        config.properties.put("k", "v");
        ResponseItem item = new ResponseItem();
        // 14211 is the reply seq for cmd 4211 under the cmd + 10000 rule.
        item.seq = 14211;
        item.serverStatus = 2;
        // data holds a struct that was encoded separately, and it is decoded on its own below.
        item.data = config.toByteArray();
        item.flags = 3;
        ResponseBody body = new ResponseBody();
        // The default second item checks that an all-default item round-trips.
        body.itemList = new ArrayList<>(Arrays.asList(item, new ResponseItem()));
        ResponseBody read = TuringUtil.deserialize(body.toByteArray(), new ResponseBody());
        assertEquals(2, read.itemList.size());
        ResponseItem first = read.itemList.get(0);
        assertEquals(14211, first.seq);
        assertEquals(2, first.serverStatus);
        assertEquals(3, first.flags);
        ConfigResult readConfig = TuringUtil.deserialize(first.data, new ConfigResult());
        assertEquals(3, readConfig.level);
        assertEquals("v", readConfig.properties.get("k"));
        // a reader that knows fewer fields skips the others
        ExtraEntry entry = new ExtraEntry();
        entry.key = "a";
        entry.value = "b";
        JceOutputStream os = new JceOutputStream();
        // The whole report sits at tag 0, so reading tag 1 has to step over all its nested fields.
        os.write(fullReport(), 0);
        os.write(entry, 1);
        // The true argument makes tag 1 required, so the read would fail if the skip lost its
        // place.
        assertEquals("b", ((ExtraEntry) new JceInputStream(os.toByteArray()).read(new ExtraEntry(), 1, true)).value);
        // a required field that is missing makes the decode fail
        assertNull(TuringUtil.deserialize(new LongValue().toByteArray(), new ExtraEntry()));
    }

    @Test
    public void timerTaskHandsAThrowToHandleCatchException() {
        final AtomicReference<Throwable> caught = new AtomicReference<>();
        final IllegalStateException thrown = new IllegalStateException("boom");
        // run is final, so it calls doRun inside its catch and returns normally.
        new TimerTask() {
            @Override
            public void doRun() {
                throw thrown;
            }

            @Override
            public void handleCatchException(Throwable throwable) {
                caught.set(throwable);
            }
        }.run();
        // assertSame shows that the very object thrown arrives, not a wrapper.
        assertSame(thrown, caught.get());
    }
}
