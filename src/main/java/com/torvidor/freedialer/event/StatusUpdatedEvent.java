package com.torvidor.freedialer.event;

import com.torvidor.freedialer.data.CallRateInfo;

import java.util.ArrayList;

/**
 * The user's credits and the rate table from the status request (0 and an empty list on error).
 */
public class StatusUpdatedEvent {
    private int mCredits;
    private ArrayList<CallRateInfo> mCallRateInfoList;

    public StatusUpdatedEvent() {
    }

    public int getCredits() {
        return mCredits;
    }

    public void setCredits(int credits) {
        mCredits = credits;
    }

    public ArrayList<CallRateInfo> getCallRateInfoList() {
        return mCallRateInfoList;
    }

    public void setCallRateInfoList(ArrayList<CallRateInfo> callRateInfoList) {
        mCallRateInfoList = callRateInfoList;
    }
}
