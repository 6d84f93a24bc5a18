package com.tencent.turing;

/**
* Description:数据回调接口
*/
public interface Callback {

}
