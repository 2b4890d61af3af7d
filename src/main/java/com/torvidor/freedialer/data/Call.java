/*
 * Models one call-log entry. The cursor constructor reads one row, turns its text columns into
 * numbers and derives a time-period tag from the timestamp. The parcel constructor and
 * writeToParcel carry every field across in one fixed order. The tag drives isToday, isYesterday
 * and isOlder, while callType is compared with CallType values for the direction checks, so both
 * must be filled in before those methods are called.
 */
package com.torvidor.freedialer.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvidor.freedialer.data.enums.CallType;
import com.torvidor.freedialer.data.enums.TimePeriod;
import com.torvidor.freedialer.data.interfaces.CallsInterface;
import com.torvidor.freedialer.utils.FreeDialerUtils;

/**
 * Class to hold information about Individual Calls
 *
 */
public class Call implements CallsInterface, Parcelable {
    /**
     * Holds the name of a TimePeriod constant. It stays null for a Call built with the empty
     * constructor until setTimePeriodTag is called, and all three period checks dereference it.
     */
    private String mTimePeriodTag;
    private String number;
    private long timestamp;
    private int duration;
    private int callType;
    private boolean isNew;
    private String displayName;
    private int numberType;
    private int callId;

    public Call(){}

    /**
     * Each getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks that
     * column. The date, duration and _id columns are read as text and parsed, so a null or
     * non-numeric value throws NumberFormatException. Every Call built here is marked new.
     */
    public Call(Cursor c) {
        String number = c.getString(c.getColumnIndexOrThrow("number"));
        String displayName = c.getString(c.getColumnIndexOrThrow("name"));
        int numberType = c.getInt(c.getColumnIndexOrThrow("numbertype"));
        String timestamp = c.getString(c.getColumnIndexOrThrow("date"));
        String duration = c.getString(c.getColumnIndexOrThrow("duration"));
        int callType = c.getInt(c.getColumnIndexOrThrow("type"));
        String callId = c.getString(c.getColumnIndexOrThrow("_id"));

        int id = Integer.valueOf(callId);

        setNumber(number);
        setDisplayName(displayName);
        setTimestamp(Long.valueOf(timestamp));
        setDuration(Integer.valueOf(duration));
        setCallType(callType);
        setIsNew(true);
        setNumberType(numberType);
        setCallId(id);

        // Runs after setTimestamp because it reads the timestamp back through getTimestamp.
        // Storing the constant's name() lets the period checks compare plain strings, ignoring
        // case.
        setTimePeriodTag(FreeDialerUtils.getCallTimePeriod(getTimestamp()).name());
    }


    /**
     * Reads in the order writeToParcel writes: number, timestamp, duration, callType, the isNew
     * byte, displayName, numberType, callId, then the tag. A change to either sequence must be
     * mirrored in the other.
     */
    protected Call(Parcel in) {
        number = in.readString();
        timestamp = in.readLong();
        duration = in.readInt();
        callType = in.readInt();
        isNew = in.readByte() != 0;
        displayName = in.readString();
        numberType = in.readInt();
        callId = in.readInt();
        mTimePeriodTag = in.readString();
    }

    /**
     * A null or empty display name counts as unknown; the number is not consulted.
     */
    public boolean isUnknown() {
        if (getDisplayName() == null || getDisplayName().isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * A null or empty number counts as private. Whitespace is removed before the comparison, so "
     * - 1" becomes "-1" and matches.
     */
    public boolean isPrivate() {
        if (getNumber() == null || getNumber().isEmpty() ||
                getNumber().replaceAll("\\s", "").equals("-1") ||
                getNumber().replaceAll("\\s", "").equals("-2")) {
            return true;
        }

        return false;
    }

    public String getTimePeriodTag() {
        return mTimePeriodTag;
    }

    public void setTimePeriodTag(String timePeriodTag) {
        mTimePeriodTag = timePeriodTag;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public int getNumberType() {
        return numberType;
    }

    public void setNumberType(int numberType) {
        this.numberType = numberType;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }


    /**
     * Throws NullPointerException while the tag is still null.
     */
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
        return FreeDialerUtils.getTimestampChatHistory(getTimestamp());
    }

    @Override
    public boolean isIncoming() {
        return callType == CallType.INCOMING.getNumVal();
    }

    @Override
    public boolean isOutgoing() {
        return callType == CallType.OUTGOING.getNumVal();
    }

    @Override
    public boolean isMissed() {
        return callType == CallType.MISSED.getNumVal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeLong(timestamp);
        dest.writeInt(duration);
        dest.writeInt(callType);
        // The flag travels as a single byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeString(displayName);
        dest.writeInt(numberType);
        dest.writeInt(callId);
        dest.writeString(mTimePeriodTag);

    }

    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            return new Call(in);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };
}
