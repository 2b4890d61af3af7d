/** Stand-in for the Sinch calling SDK: timings of a call. */
package com.sinch.android.rtc.calling;

public class CallDetails {

    private final long mEstablishedTime;
    private final int mDuration;

    CallDetails(long establishedTime, int duration) {
        mEstablishedTime = establishedTime;
        mDuration = duration;
    }

    /** When the call was answered, in seconds since 1970 (0 if it was never answered). */
    public long getEstablishedTime() {
        return mEstablishedTime;
    }

    /** Seconds the call was up (0 if it was never answered). */
    public int getDuration() {
        return mDuration;
    }
}
