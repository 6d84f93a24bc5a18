/*
 * Drives TuringClient.TuringHandler directly on the main looper under Robolectric, with a fake
 * transport that answers each request by its first packet's cmd. The session request gets a valid
 * reply, so the real command can go ahead. That command's reply is too short to read, and the test
 * checks that the callback gets -5 exactly once.
 */
package com.tencent.turing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How the request handler reads what the transport gives back. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {

    /**
     * Serializes a ResponseBody holding one item; the transport below sets seq to the request's
     * cmd + 10000.
     */
    private static byte[] reply(int seq, int flags, byte[] data) {
        ResponseItem item = new ResponseItem();
        item.seq = seq;
        item.flags = flags;
        item.data = data;
        ResponseBody body = new ResponseBody();
        body.itemList = new ArrayList<>(List.of(item));
        return TuringUtil.serialize(body);
    }

    @Test
    public void anUncompressedReplyShorterThanItsHeadGivesMinus5() {
        Application app = RuntimeEnvironment.getApplication();
        TuringUtil.init(app);
        ConfigStore.saveDeviceId(app, "device-1");
        final SessionResponse session = new SessionResponse();
        session.sessionId = "session-1";
        session.sessionKey = "key-1";
        session.expireSeconds = 60;
        DeviceResult transport = new DeviceResult() {
            @Override
            public CallbackResult process(byte[] data) {
                int cmd = TuringUtil.deserialize(data, new RequestWrapper()).packets.get(0).cmd;
                if (cmd == SessionCache.SESSION_CMD) {
                    // A session reply is an int 0 prefix followed by the deflated SessionResponse,
                    // and flag 0x02 marks it as sent without the session key's encryption.
                    byte[] sessionData = TuringUtil.prefixWithInt(0, TuringUtil.deflate(session.toByteArray()));
                    return CallbackResult.create(0, reply(cmd + 10000, 0x02, sessionData));
                }
                // Flags 0x03 mark this reply, as the test's name says, as uncompressed; its two
                // bytes are fewer than the int head.
                return CallbackResult.create(0, reply(cmd + 10000, 0x03, new byte[] {1, 2}));
            }
        };
        final List<Integer> codes = new ArrayList<>();
        TuringRequest request = new TuringRequest.Builder(4211, 14211, 1).setBody(new LongValue())
                .setCallback(new DeviceResult() {
                    @Override
                    public void onResult(TuringResult result) {
                        codes.add(result.getResultCode());
                    }
                }).build();
        // Idling the main looper runs the handler's work synchronously inside the test, session
        // round trip included.
        Message.obtain(new TuringClient.TuringHandler(Looper.getMainLooper(), transport), 2, request).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // A single callback, with -5.
        assertEquals(List.of(-5), codes);
    }
}
