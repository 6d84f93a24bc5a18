/*
 * Carries one request's outcome: the decoded bytes, a local result code (0 or negative), the
 * parsed struct that the handler sets later through setExtra, and the reply's serverCode and
 * serverStatus. isSuccess requires all three codes to be 0.
 */
package com.tencent.turing;

/**
 * 封装用户的请求结果
 *
 */
public final class TuringResult
{

    private byte[] data;

    private int resultCode = -99999;

    private JceStruct extra;

    public TuringResult(byte[] data, int resultCode, JceStruct extra, ResponseItem response)
    {
        this.data = data;
        this.resultCode = resultCode;
        // 解析结果只通过setExtra设置
        this.extra = null;
        if (response != null)
        {
            this.serverCode = response.serverCode;
            this.serverStatus = response.serverStatus;
        }
    }

    public static TuringResult ofResultCode(int code)
    {
        return new TuringResult(new byte[0], code, null, null);
    }

    /**
     * 返回本地结果码
     */
    public final int getResultCode()
    {
        return resultCode;
    }

    /**
     * 返回可以解析的二进制内容
     */
    public final byte[] getData()
    {
        return data;
    }

    /**
     * 获取解析后的数据对象
     */
    public final JceStruct getExtra()
    {
        return extra;
    }

    public final void setExtra(JceStruct extra)
    {
        this.extra = extra;
    }

    /**
     * These keep -99999 when no ResponseItem is given, as in ofResultCode, so isSuccess is false
     * for those results.
     */
    private int serverCode = -99999;
    private int serverStatus = -99999;

    public final int getServerCode()
    {
        return serverCode;
    }

    public final int getServerStatus()
    {
        return serverStatus;
    }

    public final boolean isSuccess()
    {
        return resultCode == 0 && serverCode == 0
                && serverStatus == 0;
    }
}
