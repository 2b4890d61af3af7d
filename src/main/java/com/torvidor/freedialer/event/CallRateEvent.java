package com.torvidor.freedialer.event;

/**
 * Answer to a call-rate request. Check the status ("CallRateFetchSuceeded" or
 * "CallRateFetchFailed"), not the rate.
 */
public class CallRateEvent {
    private int mRate;
    private String mStatus;

    public CallRateEvent() {
    }

    public int getRate() {
        return mRate;
    }

    public void setRate(int rate) {
        mRate = rate;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }
}
