package com.tencent.turingsmi.sdk;

/**
 * The app's receiver: every result of a session or an upload arrives here.
 */
public interface TuringSMIJob {
    void onResult(UploadResult result);
}
