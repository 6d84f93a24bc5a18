/*
 * Callback that receives a result code together with the built TrackReport.
 */
package com.tencent.turing;

public interface MasterDataCallback extends Callback {
    void onMasterDataCallBack(int code, TrackReport trackReport);
}
