package com.tencent.turingsmi.sdk;

/**
 * A single gesture is reported once at stop; multi gestures are split into presses and merged.
 */
public enum GestureType {
    GESTURETYPE_SINGLE,
    GESTURETYPE_MULTI
}
