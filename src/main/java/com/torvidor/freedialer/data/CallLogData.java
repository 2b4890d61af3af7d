/*
 * Holds a call log as a list of day groups, plus a separate list of section start positions that
 * callers build up with addSectionStartPosition. The setters replace each list by reference, and
 * the getters hand out the live lists.
 */
package com.torvidor.freedialer.data;

import java.util.ArrayList;

/**
 * Class to hold information about Call Logs
 *
 */
public class CallLogData {

    ArrayList<CallsPerDayAgreggation> mCallLogs = new ArrayList<>();
    ArrayList<Integer> mSectionStartPositions = new ArrayList<>();

    public CallLogData() {
    }

    public ArrayList<CallsPerDayAgreggation> getCallLogs() {
        return mCallLogs;
    }

    public void setCallLogs(ArrayList<CallsPerDayAgreggation> callLogs) {
        mCallLogs = callLogs;
    }

    public ArrayList<Integer> getSectionStartPositions() {
        return mSectionStartPositions;
    }

    public void setSectionStartPositions(ArrayList<Integer> sectionStartPositions) {
        mSectionStartPositions = sectionStartPositions;
    }

    public void addSectionStartPosition(int position) {
        mSectionStartPositions.add(position);
    }


}
