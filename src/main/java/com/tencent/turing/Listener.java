/*
 * Empty marker type; modules use instanceof on it to pick the listener kind they accept.
 */
package com.tencent.turing;

public interface Listener {
}
