/*
 * Front end for sending commands through the TuringClient singleton. init must run first: it
 * builds the DeviceInfoProvider, which initializes TuringClient, and both request methods do
 * nothing while no provider exists. request sends asynchronously and reports through a
 * ResultCallback. requestSync calls sendSync and maps the result inline, in the same way, on the
 * calling thread. Both report scCmdId, not cmdId, as the command in onFinish.
 */
package com.tencent.turing;

import android.content.Context;

import com.tencent.turingsmi.sdk.ISharksCallBack;

public final class SharksClient {
    private DeviceInfoProvider client;

    /**
     * A timeout of zero passes true as the test-server flag, and any other value passes false.
     */
    public final synchronized void init(Context context, int timeout) {
        // Calling again replaces the provider and initializes TuringClient again.
        this.client = new DeviceInfoProvider(context, timeout == 0);
    }

    public final void request(int cmdId, int scCmdId, JceStruct dataReq, JceStruct resp
            , ISharksCallBack callBack) {
        if (this.client != null)
        {
            TuringClient.getInstance().sendAsync(cmdId, scCmdId, dataReq, resp, new ResultCallback(this.client, callBack, scCmdId));
        }
    }

    public final void requestSync(int cmdId, int scCmdId, JceStruct data, JceStruct response, ISharksCallBack callback) {
        if (this.client != null)
        {
            // 15000L goes to sendSync as its last argument, and this method continues only once
            // sendSync returns a result.
            TuringResult result = TuringClient.getInstance().sendSync(cmdId, scCmdId, data, response, 15000L);
            // With a null callback the request is still sent, but the result is discarded.
            if (callback != null)
            {
                JceStruct payload;
                int serverCode;
                int serverStatus;
                int resultCode;
                // Same mapping as ResultCallback.onResult: null gives -1 codes, success gives
                // zeros plus payload, failure copies the codes with no payload.
                if (result != null)
                {
                    if (result.isSuccess())
                    {
                        resultCode = 0;
                        payload = result.getExtra();
                        serverCode = 0;
                        serverStatus = 0;
                    }
                    else
                    {
                        payload = null;
                        resultCode = result.getResultCode();
                        serverCode = result.getServerCode();
                        serverStatus = result.getServerStatus();
                    }
                }
                else
                {
                    resultCode = -1;
                    payload = null;
                    serverCode = -1;
                    serverStatus = -1;
                }
                callback.onFinish(resultCode, scCmdId, serverCode, serverStatus, payload);
            }
        }
    }
}
