package com.tencent.turingsmi.sdk;

/**
 * What a session's reports are for: stored as training samples, sent for identification, or both.
 */
public enum DataUsageType {
    DATA_USAGE_TYPE_TRAIN,
    DATA_USAGE_TYPE_IDENTIFY,
    DATA_USAGE_TYPE_IDENTIFY_TRAIN
}
