/*
 * Groups calls and takes most of its answers from the first call in its list. The formatted date,
 * the three direction checks and the reported tag all come from index 0, which getMostRecentCall
 * also returns, so the list order decides which call speaks for the group. The period checks
 * instead use the separate tag set through setTimePeriodTag.
 */
package com.torvidor.freedialer.data;

import com.torvidor.freedialer.data.enums.CallType;
import com.torvidor.freedialer.data.enums.TimePeriod;
import com.torvidor.freedialer.data.interfaces.CallsInterface;

import java.util.ArrayList;

/**
 * Class to hold information about Calls Made in a day
 *
 */
public class CallsPerDayAgreggation implements CallsInterface {

    /**
     * Written only by setTimePeriodTag and read by isToday, isYesterday and isOlder, which throw
     * NullPointerException until it is set. getTimePeriodTag ignores this field.
     */
    private String mTimePeriodTag;
    private ArrayList<Call> mCalls;

    public String getTimePeriodTag() {
        return mCalls != null && mCalls.size() > 0 ? mCalls.get(0).getTimePeriodTag(): "";
    }

    public void setTimePeriodTag(String timePeriodTag) {
        mTimePeriodTag = timePeriodTag;
    }

    public ArrayList<Call> getCalls() {
        return mCalls;
    }

    public void setCalls(ArrayList<Call> calls) {
        mCalls = calls;
    }

    /**
     * Creates the list lazily, so a new group can be filled with addCall alone.
     */
    public void addCall(Call call) {
        if (mCalls == null) {
            mCalls = new ArrayList<Call>();
        }
        mCalls.add(call);
    }

    /**
     * Needs a non-null list and a non-negative position. An index past the end returns null, for
     * example position 3 on a two-call list.
     */
    public Call getCall(int position) {
        return position < mCalls.size() ? mCalls.get(position) : null;
    }

    public int getCallCount() {
        return mCalls == null ? 0 : mCalls.size();
    }

    public Call getMostRecentCall() {
        return mCalls != null && mCalls.size() > 0 ? mCalls.get(0): null;
    }

    @Override
    public boolean isToday() {
        return mTimePeriodTag.equalsIgnoreCase(TimePeriod.TODAY.name());
    }

    @Override
    public boolean isYesterday() {
        return mTimePeriodTag.equalsIgnoreCase(TimePeriod.YESTERDAY.name());
    }

    @Override
    public boolean isOlder() {
        return mTimePeriodTag.equalsIgnoreCase(TimePeriod.OLDER.name());
    }

    @Override
    public String getFormattedDate() {
        // An empty or null list gives "".
        return mCalls != null && mCalls.size() > 0 ? mCalls.get(0).getFormattedDate() : "";
    }

    @Override
    public boolean isIncoming() {
        // With no calls, each direction check returns false.
        return mCalls != null && mCalls.size() > 0 ? (mCalls.get(0).getCallType() == CallType.INCOMING.getNumVal()) : false;
    }

    @Override
    public boolean isOutgoing() {
        return mCalls != null && mCalls.size() > 0 ? (mCalls.get(0).getCallType() == CallType.OUTGOING.getNumVal()) : false;
    }

    @Override
    public boolean isMissed() {
        return mCalls != null && mCalls.size() > 0 ? (mCalls.get(0).getCallType() == CallType.MISSED.getNumVal()) : false;
    }
}
