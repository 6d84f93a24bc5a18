/*
 * Adapts a TuringResult from an asynchronous send into one ISharksCallBack.onFinish call, tagged
 * with the command id given at construction. SharksClient.request creates one per call.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.ISharksCallBack;

final class ResultCallback implements DeviceResult
{
    private ISharksCallBack callback;       // 上层业务回调
    private int cmdId;                      // 请求的命令字

    ResultCallback(DeviceInfoProvider apiProvider, ISharksCallBack cb, int serviceCmd)
    {
        this.callback = cb;
        this.cmdId = serviceCmd;
    }

    /**
     * 统一的结果回调，负责把中间结果转换成对调用方的结果通知。
     *
     * @param result 请求返回的结果包装
     */
    @Override
    public final void onResult(TuringResult result)
    {
        // With no callback the result is dropped.
        if (callback == null)
        {
            return;
        }

        int resultCode;          // 对外暴露的结果码
        int serverCode;          // 对外暴露的服务码
        int serverStatus;        // 对外暴露的业务状态
        JceStruct extraPayload;        // 响应体数据

        // A null result reports -1 for all three codes; success reports zeros with the extra
        // payload; failure copies the three codes and sends no payload.
        if (result == null)
        {
            resultCode = -1;
            serverCode = -1;
            serverStatus = -1;
            extraPayload = null;
        }
        else if (result.isSuccess())
        {
            resultCode = 0;
            serverCode = 0;
            serverStatus = 0;
            extraPayload = result.getExtra();
        }
        else
        {
            resultCode = result.getResultCode();
            serverCode = result.getServerCode();
            serverStatus = result.getServerStatus();
            extraPayload = null;
        }

        callback.onFinish(resultCode, cmdId, serverCode, serverStatus, extraPayload);
    }
}
