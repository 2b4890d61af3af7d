/** Stand-in for the Sinch calling SDK: timings of a call. */
package com.sinch.android.rtc.calling;

public class CallDetails {

    private final long mEstablishedSeconds;

    CallDetails(long establishedSeconds) {
        mEstablishedSeconds = establishedSeconds;
    }

    /** Seconds the call was up (0 if it was never answered). */
    public long getEstablishedTime() {
        return mEstablishedSeconds;
    }
}
