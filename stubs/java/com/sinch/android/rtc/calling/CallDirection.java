/** Stand-in for the Sinch calling SDK: direction of a call. */
package com.sinch.android.rtc.calling;

public enum CallDirection {
    INCOMING,
    OUTGOING
}
