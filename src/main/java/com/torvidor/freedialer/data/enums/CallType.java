package com.torvidor.freedialer.data.enums;

import android.provider.CallLog;

/**
 * Call directions, with the values the call log stores in its type column.
 */
public enum CallType {
    INCOMING(CallLog.Calls.INCOMING_TYPE),
    OUTGOING(CallLog.Calls.OUTGOING_TYPE),
    MISSED(CallLog.Calls.MISSED_TYPE);

    private final int mNumVal;

    CallType(int numVal) {
        mNumVal = numVal;
    }

    public int getNumVal() {
        return mNumVal;
    }
}
