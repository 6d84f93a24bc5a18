/*
 * Posts a byte body with POST and reads the reply, in two calls on one instance that share the
 * connection field. send opens the connection, sets its timeouts and writes the body. receive
 * checks the status, reads the whole body into the caller's reference and disconnects. Each call
 * returns 0 on success, or its negative error code after logging the exception.
 */
package com.tencent.turing;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Posts one request over HTTP(S) and reads the reply. The system property "turing.server.url",
 * when set, replaces the URL the caller gives.
 */
public final class NetworkSender {
    public static final String URL_PROPERTY = "turing.server.url";
    public static final int ERROR_SEND = -1;
    public static final int ERROR_RECEIVE = -2;

    /**
     * send sets this and receive reads it, so receive must follow a send on the same instance;
     * calling receive before any send returns ERROR_RECEIVE.
     */
    private HttpURLConnection connection;

    public int send(Context context, String url, byte[] data) {
        String target = System.getProperty(URL_PROPERTY);
        try {
            // TextUtils.isEmpty treats an unset property and "" alike, so either one falls back to
            // the caller's url.
            connection = (HttpURLConnection) new URL(TextUtils.isEmpty(target) ? url : target).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            return 0;
        } catch (Exception e) {
            ErrorLogger.log("NetworkSender", e);
            return ERROR_SEND;
        }
    }

    public int receive(AtomicReference<byte[]> result) {
        if (connection == null) {
            return ERROR_RECEIVE;
        }
        try {
            // Any status but 200 counts as a receive failure, and the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_RECEIVE;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            // The reference is set only here, so after any failure it keeps whatever value it had
            // before.
            result.set(bytes.toByteArray());
            return 0;
        } catch (Exception e) {
            ErrorLogger.log("NetworkSender", e);
            return ERROR_RECEIVE;
        } finally {
            connection.disconnect();
        }
    }
}
