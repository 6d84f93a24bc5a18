package com.tencent.turing;

/**
 * A DeviceResult that keeps every default: it does nothing and answers false, null or 0.
 */
public final class EmptyDeviceResult implements DeviceResult {
}
