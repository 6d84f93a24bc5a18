package com.tencent.turingsmi.sdk;

import com.tencent.turing.JceStruct;

/**
 * Result of one backend request: the result code, the command, the server's code and status, and
 * the decoded reply on success.
 */
public interface ISharksCallBack {
    void onFinish(int resultCode, int cmd, int serverCode, int serverStatus, JceStruct response);
}
