/** Stand-in for the Sinch calling SDK: state of a call. */
package com.sinch.android.rtc.calling;

public enum CallState {
    INITIATING,
    PROGRESSING,
    ESTABLISHED,
    ENDED
}
