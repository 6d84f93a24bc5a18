/*
 * Runs every request on one HandlerThread. init records which server to use, starts the thread,
 * builds a TuringHandler whose transport sends bytes through NetworkSender, and posts message 1 to
 * create a session. sendAsync and sendSync wrap a JceStruct into a TuringRequest and post it as
 * message 2. The handler checks the session and device id, then deflates, prefixes, encrypts and
 * serializes the body, sends it, picks the ResponseItem with the request's seq, and decrypts and
 * inflates that item's data. Results reach callers through DeviceResult.onResult on the handler
 * thread, with negative codes for local failures; init must be called before either send method.
 */
package com.tencent.turing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 通过独立的Handler线程向后台发送序列化请求
 *
 * <ul>
 * <li>必须令SDK先初始化，否则无法工作</li>
 * </ul>
 */
public final class TuringClient
{

    /**
     * Assigned only by the first init; both send methods refuse to post until initialized is true.
     */
    private TuringHandler handler;

    /**
     * SingletonHolder.get returns the single client, built through create.
     */
    private static final SingletonHolder<TuringClient> instanceFactory = new SingletonHolder<TuringClient>()
    {
        @Override
        protected final TuringClient create()
        {
            return new TuringClient();
        }
    };
    /**
     * The transport reads this at send time, so a later init call switches the server for future
     * requests even though the handler is built only once.
     */
    private boolean useTestServer = false;

    public static TuringClient getInstance()
    {
        return instanceFactory.get();
    }

    private TuringClient()
    {
    }

    /**
     * 初始化安全SDK
     * @param context
     * @param useTestServer 是否使用测试服务器
     */
    public synchronized final void init(final Context context, boolean useTestServer)
    {
        // These two lines run on every call, before the initialized check, so a repeated init
        // still updates the server choice and calls TuringUtil.init again.
        this.useTestServer = useTestServer;
        TuringUtil.init(context);
        // 标示为已经初始化
        if (!initialized.compareAndSet(false, true))
        {
            // 有别的线程或者是自己已经初始化了
            return;
        }

        // 初始化handler
        HandlerThread thread = new HandlerThread("TuringShark");
        // The looper exists only after start, so start must come before getLooper.
        thread.start();
        handler = new TuringHandler(thread.getLooper(), new DeviceResult()
        {

            @Override
            public DeviceResult.CallbackResult process(byte[] data) throws Throwable
            {
                // 真正发送数据
                NetworkSender sender = new NetworkSender();
                // Sends the serialized wrapper and reads the reply into resultRef only when the
                // send returned 0. A non-zero code at either step becomes an empty payload.
                int errorCode = sender.send(TuringUtil.getAppContext(), (TuringClient.this.useTestServer ? "https://test.backend.example" : "https://backend.example"), data);
                if (errorCode != 0)
                {
                    return DeviceResult.CallbackResult.create(errorCode, new byte[0]);
                }
                AtomicReference<byte[]> resultRef = new AtomicReference<byte[]>();
                errorCode = sender.receive(resultRef);
                if (errorCode != 0)
                {
                    return DeviceResult.CallbackResult.create(errorCode, new byte[0]);
                }
                return DeviceResult.CallbackResult.create(errorCode, resultRef.get());
            }
        });

        // Message 1 makes the handler thread create a session, and fetch a device id if none is
        // stored. The looper handles messages in order, so this runs before any request posted
        // later.
        Message.obtain(handler, 1).sendToTarget(); // 创建session
    }

    /**
     * compareAndSet lets only the first init create the thread and handler.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * 异步发送请求
     *
     * @param data 待发送数据
     * @param template 待解析类型
     * @param callback 异步回调接口
     */
    public synchronized final void sendAsync(int cmd, int seq, JceStruct data,
            JceStruct template, final DeviceResult callback)
    {
        // Throws when init has not run.
        if (!initialized.get())
        {
            throw new RuntimeException("Must call after initialized");
        }
        // The wrapper lets callers pass a null callback, because the handler calls onResult on the
        // request's callback without a null check.
        DeviceResult newCallback = new DeviceResult()
        {
            @Override
            public void onResult(TuringResult result)
            {
                if (callback != null)
                {
                    callback.onResult(result);
                }
            }
        };
        // Mode is always 1 for requests built here.
        TuringRequest fullRequest = new TuringRequest.Builder(cmd, seq, 1).setBody(data)
                .setResponseTemplate(template).setCallback(newCallback).build();
        // Returns at once; the result arrives later on the handler thread.
        Message
                .obtain(handler, 2, fullRequest)
                .sendToTarget();
    }

    /**
     * 同步发送请求
     *
     * @param data 待发送数据
     * @param template 待解析类型
     * @param timeoutMs 未使用，固定等待15秒
     * @return 最终解析的结果
     */
    public synchronized final TuringResult sendSync(int cmd, int seq, JceStruct data, JceStruct template, long timeoutMs)
    {
        if (!initialized.get())
        {
            throw new RuntimeException("Must call after initialized");
        }
        // Blocks the caller for up to 15 seconds and returns the default -6 on timeout or
        // interruption. Called on the handler thread itself, the request cannot run until the wait
        // ends, so the call returns -6. The method is synchronized on the client, so other send
        // calls block while this one waits.
        final Object lock = new Object();
        final AtomicReference<TuringResult> result = new AtomicReference<TuringResult>();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        result.set(TuringResult.ofResultCode(-6));
        DeviceResult callback = new DeviceResult()
        {
            @Override
            public void onResult(TuringResult fullResponse)
            {
                // Once the caller has returned, a late callback does nothing.
                if (cancelled.get())
                {
                    return;
                }
                // A null response keeps the -6 default but still wakes the waiter.
                if (fullResponse != null)
                {
                    result.set(fullResponse);
                }
                synchronized (lock)
                {
                    lock.notify();
                }
            }
        };
        TuringRequest fullRequest = new TuringRequest.Builder(cmd, seq, 1)
                                        .setBody(data).setResponseTemplate(template).setCallback(callback).build();
        synchronized (lock)
        {
            // 在持锁时发送，回调线程须等本线程进入wait后才能notify
            Message.obtain(handler, 2, fullRequest).sendToTarget();
            try
            {
                lock.wait(15 * 1000);
            }
            catch (InterruptedException e)
            {
                // 被中断时恢复中断标记并直接返回当前结果
                Thread.currentThread().interrupt();
            }
        }
        // Set after leaving the lock, so a callback that arrives after this point leaves the
        // result alone.
        cancelled.set(true);
        return result.get();
    }

    /**
     * 解析返回数据
     * 
     * @param item
     * @param sessionKey
     */
    private static byte[] decodeResponse(ResponseItem item, String sessionKey)
    {
        // Reverses the reply encoding. If flag bit 0x02 is clear, the data is decrypted with
        // teaDecrypt under the raw session key bytes; then a 4-byte head is dropped; then, if bit
        // 0x01 is clear, the data is inflated. Flags 0 run all three steps, and flags 3 only drop
        // the head. Any Throwable, including a null sessionKey, gives an empty array, which the
        // caller reports as -5.
        byte[] data = null;
        try
        {
            data = item.data;
            if ((item.flags & 0x02) == 0x00)
            {
                data = TuringUtil.teaDecrypt(item.data, sessionKey.getBytes());
            }
            // cut 4 byte head
            if (data != null && data.length >= 4)
            {
                // A 4-byte input leaves an empty array; fewer than four bytes (or null) give null.
                byte[] newData = new byte[data.length - 4];
                System.arraycopy(data, 4, newData, 0, data.length - 4);
                data = newData;
            }
            else
            {
                data = null;
            }
            if ((item.flags & 0x01) == 0x00)
            {
                data = TuringUtil.inflate(data);
            }
        }
        catch (Throwable e)
        {
            data = new byte[0];
        }
        return data == null ? new byte[0] : data;
    }

    /**
     * 处理所有异步请求
     *
     * @see TuringRequest.Builder
     */
    static final class TuringHandler extends Handler
    {

        /**
         * Holds the session id and key; refreshSession updates it, and message 2 refreshes it
         * whenever needsRefresh is true.
         */
        private SessionCache sessionCache;

        /**
         * The closure built in init; only its process method is called.
         */
        private DeviceResult transport;

        /**
         * Placed in each wrapper and advanced only after a reply body parses. It goes back to 1
         * after reaching Integer.MAX_VALUE.
         */
        private int sequence = 1;

        /**
         * A single header reused across requests; sessionKey and deviceId are overwritten on every
         * send, and version stays 1.
         */
        private RequestHeader header = new RequestHeader();

        TuringHandler(Looper looper, DeviceResult transport)
        {
            super(looper);
            header.version = 1;
            sessionCache = new SessionCache();
            this.transport = transport;
        }

        @Override
        public final void handleMessage(Message message)
        {
            switch (message.what)
            {
                case 1: // initialization
                {
                    // If session creation fails, the device id step is skipped; message 2 checks
                    // the session again later.
                    if (!refreshSession())
                    {
                        return;
                    }

                    Context context = TuringUtil.getAppContext();
                    String deviceId = ConfigStore.getDeviceId(context);
                    if (TextUtils.isEmpty(deviceId))
                    {
                        // The fetched id is saved even when it is "".
                        deviceId = fetchRemoteId(context);
                        ConfigStore.saveDeviceId(context, deviceId);

                    }
                }
                    break;

                case 2: // send data
                {
                    TuringRequest request = (TuringRequest) message.obj;
                    DeviceResult callback = request.getCallback();

                    // validate session
                    if (sessionCache.needsRefresh() && !refreshSession())
                    {
                        // session has expired, and failed to be refreshed.
                        callback.onResult(TuringResult.ofResultCode(-1));
                        return;
                    }

                    // validate deviceId
                    Context context = TuringUtil.getAppContext();
                    // The same id check as message 1, except that here an id that is still empty
                    // fails the request with -2 instead of sending it.
                    String deviceId = ConfigStore.getDeviceId(context);
                    if (TextUtils.isEmpty(deviceId))
                    {
                        deviceId = fetchRemoteId(context);
                        ConfigStore.saveDeviceId(context, deviceId);
                        // Reads the id back through ConfigStore rather than using the returned
                        // value, so the check reflects what was actually stored.
                        if (TextUtils.isEmpty(ConfigStore.getDeviceId(context)))
                        {
                            callback.onResult(TuringResult.ofResultCode(-2));
                            return;
                        }
                    }

                    // A zero result code means only that decodeResponse produced bytes. When a
                    // template is given, the parsed struct is attached as extra; server codes are
                    // kept for isSuccess.
                    TuringResult result = sendRequest(context, request);
                    if (result.getResultCode() == 0)
                    {
                        byte[] serialized = result.getData();
                        JceStruct template = request.getResponseTemplate();
                        if (template != null)
                        {
                            result.setExtra(TuringUtil.deserialize(serialized, template));
                        }
                    }
                    // Callbacks run on this handler thread, so a slow callback delays every queued
                    // request.
                    request.getCallback().onResult(result);
                }
                    break;

                default:
                    break;
            }
        }

        /**
         * 发送session创建请求
         */
        private boolean refreshSession()
        {
            // Goes through sendRequest like any other request, but its cmd skips encryption and
            // sends an empty session id. Returns true only when the reply parses as a
            // SessionResponse.
            TuringRequest request = sessionCache.createSessionRequest();

            // send request
            JceStruct deserialize = TuringUtil.deserialize(sendRequest(TuringUtil.getAppContext(), request).getData(), request.getResponseTemplate());
            if (deserialize instanceof SessionResponse)
            {
                SessionResponse response = (SessionResponse) deserialize;
                sessionCache.update(response);
                return true;
            }

            return false;
        }

        /**
         * 发送id获取请求
         * @param context
         */
        private String fetchRemoteId(Context context)
        {
            // Returns "" unless the reply parses as a DeviceIdResponse.
            TuringRequest request = ConfigStore.buildDeviceIdRequest(context);
            // send request
            JceStruct deserialize = TuringUtil
                    .deserialize(sendRequest(TuringUtil.getAppContext(), request).getData(), request.getResponseTemplate());
            if (deserialize instanceof DeviceIdResponse)
            {
                return ((DeviceIdResponse) deserialize).deviceId;
            }
            return "";
        }

        /**
         * Builds one packet: the body is deflated and prefixed with the cmd as an int. Except for
         * the session cmd, it is then encrypted under a key made by md5 of the session key. The
         * packet is wrapped with the shared header and sequence, serialized, passed through the
         * transport, and the reply item whose seq equals the request's seq is decoded. Codes: -3
         * no parsable body, -4 no matching item, -5 empty decoded data, 0 otherwise.
         */
        private TuringResult sendRequest(Context context, TuringRequest request)
        {
            int cmd = request.getCmd();
            byte[] data = request.getBody();
            String sessionKey = sessionCache.getKey();
            RequestPacket packet = new RequestPacket();
            packet.version = 0;
            packet.cmd = cmd;

            byte[] compressedData = TuringUtil.deflate(data);
            byte[] prefixedData = TuringUtil.prefixWithInt(cmd, compressedData);
            byte[] encrypted = prefixedData;
            if (cmd == SessionCache.SESSION_CMD)
            { // temp flag for some commands
                // Flag 0x02 marks the packet as unencrypted, the same bit decodeResponse checks on
                // replies.
                packet.flags |= 0x02;
            }
            else
            {
                // XXTEA 加密
                byte[] key = TuringUtil.md5(sessionKey.getBytes());
                if (prefixedData != null && key != null && prefixedData.length != 0)
                {
                    // n counts the data padded to whole 4-byte words plus one word for the length.
                    // For example, 10 bytes give (10 >>> 2) + 2 = 4, which is three data words and
                    // the length word; 8 bytes give 2 + 1 = 3.
                    int n = prefixedData.length % 4 == 0 ? (prefixedData.length >>> 2) + 1 : (prefixedData.length >>> 2) + 2;
                    int[] values = new int[n];
                    TuringUtil.bytesToInts(prefixedData, values);
                    // The last word holds the unpadded byte length, 10 in the example above.
                    values[n - 1] = prefixedData.length;
                    // The key word count is rounded up and raised to at least 4, because the
                    // mixing step indexes keyInts with p & 3 ^ e, which ranges from 0 to 3. A
                    // 16-byte md5 digest gives exactly 4.
                    int keyLength = key.length % 4 == 0 ? key.length >>> 2 : (key.length >>> 2) + 1;
                    if (keyLength < 4)
                    {
                        keyLength = 4;
                    }
                    int[] keyInts = new int[keyLength];
                    for (int idx = 0; idx < keyLength; idx++)
                    {
                        keyInts[idx] = 0;
                    }
                    TuringUtil.bytesToInts(key, keyInts);
                    int last = values.length - 1;
                    int z = values[last];
                    int sum = 0;
                    // Fewer rounds as the block grows: 4 words give 6 + 52/4 = 19 rounds, and 14
                    // words give 6 + 3 = 9.
                    int rounds = 6 + 52 / (last + 1);
                    while (rounds-- > 0)
                    {
                        // sum drops by the constant each round, and e takes two of its bits to
                        // vary which key words are used.
                        int e = (sum -= 1640531527) >>> 2 & 3;
                        int p;
                        for (p = 0; p < last; p++)
                        {
                            int y = values[p + 1];
                            z = values[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (keyInts[p & 3 ^ e] ^ z);
                        }
                        int y = values[0];
                        // The last word mixes with the first word, closing the cycle; p equals
                        // last here, and that value feeds the key index.
                        z = values[last] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (keyInts[p & 3 ^ e] ^ z);
                    }
                    // The output is 4 bytes per word, so it includes the padding and the length
                    // word.
                    encrypted = new byte[values.length << 2];
                    TuringUtil.intsToBytes(values, values.length, encrypted);
                }
            }
            packet.data = encrypted;

            // build whole packet
            header.sessionKey = (cmd == SessionCache.SESSION_CMD) ? "" : sessionCache.getSessionId();
            header.deviceId = ConfigStore.getDeviceId(context);
            RequestWrapper wrapper = new RequestWrapper();
            ArrayList<RequestPacket> packets = new ArrayList<RequestPacket>();
            packets.add(packet);
            wrapper.packets = packets;
            wrapper.sequence = sequence;
            wrapper.header = header;
            byte[] serialized = TuringUtil.serialize(wrapper);

            // send to SDK
            byte[] response = invokeTransport(request.getMode(), serialized);

            // parse incoming body
            ResponseBody responseBody = TuringUtil.deserialize(response, new ResponseBody());
            if (responseBody == null)
            {
                return new TuringResult(new byte[0], -3, null, null);
            }
            // Advanced only when a body parsed. At Integer.MAX_VALUE the increment wraps to a
            // negative value, which this resets to 1.
            if (sequence++ >= Integer.MAX_VALUE)
            {
                sequence = 1;
            }

            ResponseItem theItem = null;
            if (responseBody.itemList != null)
            {
                // The first item with a matching seq wins; items for other seqs are dropped.
                for (ResponseItem item : responseBody.itemList)
                {
                    if (item.seq == request.getSeq())
                    {
                        theItem = item;
                        break;
                    }
                }
            }

            if (theItem == null)
            {
                return new TuringResult(new byte[0], -4, null, null);
            }

            byte[] decoded = decodeResponse(theItem, sessionCache.getKey());
            // An empty decode, whether from an error or a truly empty payload, is reported as -5.
            int code = decoded.length > 0 ? 0 : -5;
            return new TuringResult(decoded, code, null, theItem);
        }

        private byte[] invokeTransport(int mode, byte[] data)
        {
            // Returns an empty array when there is no transport or when it throws. Only the data
            // of the CallbackResult is kept, and its error code is dropped here.
            if (transport == null)
            {
                return new byte[0];
            }
            try
            {

                return transport.process(data).data;
            }
            catch (Throwable e)
            {
                ErrorLogger.log("TuringShark", e);
            }
            return new byte[0];
        }

    }

}
