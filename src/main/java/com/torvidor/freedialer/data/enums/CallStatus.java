package com.torvidor.freedialer.data.enums;

/**
 * Call updates SinchService broadcasts to the call screen; they travel by name.
 */
public enum CallStatus {
    START_CALL,
    STOP_CALL,
    UPDATE_TIMER,
    UPDATE_ONGOING_CALL
}
