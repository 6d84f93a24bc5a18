package com.tencent.turingsmi.sdk;

/**
 * Request metadata an app attaches to each report's header.
 */
public final class ClientAttachInfo {
    public String requestSeq = "";
    public String metaData = "";
}
