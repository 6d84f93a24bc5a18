/*
 * start binds to port 0, so the system picks a free port, which getUrl reads back; handle decodes
 * each request body as one RequestWrapper and answers its packets in order. A packet that fails to
 * decode, or whose session is unknown, adds no reply item, yet the HTTP status stays 200.
 */
package com.tencent.turing.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.turing.ConfigResult;
import com.tencent.turing.ConfigStore;
import com.tencent.turing.DeviceIdResponse;
import com.tencent.turing.ExtraEntry;
import com.tencent.turing.JceStruct;
import com.tencent.turing.RequestHeader;
import com.tencent.turing.RequestPacket;
import com.tencent.turing.RequestWrapper;
import com.tencent.turing.ResponseBody;
import com.tencent.turing.ResponseItem;
import com.tencent.turing.SegmentRecord;
import com.tencent.turing.SessionCache;
import com.tencent.turing.SessionResponse;
import com.tencent.turing.TrackReport;
import com.tencent.turing.TuringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the backend server: a local HTTP server on a free loopback port that speaks the
 * client's protocol with the library's own codec. It opens sessions (cmd 152, answered
 * unencrypted), gives device ids, and for any other command decrypts and inflates the body with
 * the session key, decodes the TrackReport and answers a ConfigResult computed from it: level is
 * the number of touch samples, ratio the sensor points per sample, and properties the report's
 * extras plus its segment, point and sample counts. Each reply item's seq is the cmd + 10000.
 */
public final class BackendStub {
    private final HttpServer server;
    private final Map<String, String> sessionKeys = new ConcurrentHashMap<>();
    private final List<TrackReport> reports = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private BackendStub(HttpServer server) {
        this.server = server;
    }

    public static BackendStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final BackendStub stub = new BackendStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The reports received so far, in arrival order. */
    public List<TrackReport> getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        RequestWrapper wrapper = TuringUtil.deserialize(request, new RequestWrapper());
        ResponseBody response = new ResponseBody();
        response.itemList = new ArrayList<>();
        if (wrapper != null && wrapper.packets != null) {
            for (RequestPacket packet : wrapper.packets) {
                ResponseItem item = answer(wrapper.header, packet);
                if (item != null) {
                    response.itemList.add(item);
                }
            }
        }
        byte[] body = TuringUtil.serialize(response);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Null when the packet's session is unknown or its body does not decode. */
    private ResponseItem answer(RequestHeader header, RequestPacket packet) {
        boolean plain = (packet.flags & 0x02) != 0;
        String key = plain ? "" : sessionKeys.get(header == null ? "" : header.sessionKey);
        if (key == null || packet.data == null) {
            return null;
        }
        byte[] framed = plain ? packet.data : TuringUtil.teaDecrypt(packet.data, key.getBytes());
        if (framed == null || framed.length < 4) {
            return null;
        }
        byte[] body = TuringUtil.inflate(Arrays.copyOfRange(framed, 4, framed.length));
        JceStruct reply;
        if (packet.cmd == SessionCache.SESSION_CMD) {
            SessionResponse session = new SessionResponse();
            session.sessionId = UUID.randomUUID().toString();
            session.sessionKey = String.format("%016x", random.nextLong());
            session.expireSeconds = 3600;
            sessionKeys.put(session.sessionId, session.sessionKey);
            reply = session;
        } else if (packet.cmd == ConfigStore.DEVICE_ID_CMD) {
            ExtraEntry device = TuringUtil.deserialize(body, new ExtraEntry());
            if (device == null) {
                return null;
            }
            DeviceIdResponse id = new DeviceIdResponse();
            id.deviceId = "dev_" + Integer.toHexString((device.value + "|" + random.nextInt()).hashCode());
            reply = id;
        } else {
            TrackReport report = TuringUtil.deserialize(body, new TrackReport());
            if (report == null) {
                return null;
            }
            reports.add(report);
            reply = evaluate(report);
        }
        ResponseItem item = new ResponseItem();
        item.seq = packet.cmd + 10000;
        byte[] data = TuringUtil.prefixWithInt(packet.cmd, TuringUtil.deflate(TuringUtil.serialize(reply)));
        if (plain) {
            item.flags = 0x02;
            item.data = data;
        } else {
            item.data = TuringUtil.teaEncrypt(data, key.getBytes());
        }
        return item;
    }

    private static ConfigResult evaluate(TrackReport report) {
        int segments = 0;
        int points = 0;
        int samples = 0;
        if (report.segments != null) {
            for (SegmentRecord segment : report.segments) {
                segments++;
                if (segment.sensorSamples != null) {
                    samples += segment.sensorSamples.size();
                }
                if (segment.batches != null && !segment.batches.isEmpty() && segment.batches.get(0).points != null) {
                    points += segment.batches.get(0).points.size();
                }
            }
        }
        ConfigResult result = new ConfigResult();
        result.level = samples;
        result.ratio = samples == 0 ? 0 : (float) points / samples;
        result.properties = new HashMap<>();
        if (report.extras != null) {
            for (ExtraEntry extra : report.extras) {
                result.properties.put(extra.key, extra.value);
            }
        }
        result.properties.put("segments", String.valueOf(segments));
        result.properties.put("points", String.valueOf(points));
        result.properties.put("samples", String.valueOf(samples));
        return result;
    }
}
