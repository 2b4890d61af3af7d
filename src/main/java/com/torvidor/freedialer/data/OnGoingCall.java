/*
 * Holds the state of an active call: speaker, Bluetooth and mute flags, a contact id and number,
 * and an int for a previous source. Defaults are -1 for the id and previous source and an empty
 * string for the number. The parcel constructor reads the three flags as bytes, then the id and
 * the number, in the order writeToParcel writes them.
 */
package com.torvidor.freedialer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to hold information about OnGoingCall
 *
 */
public class OnGoingCall implements Parcelable {

    public enum AUDIO_SOURCES
    {
        SPEAKER,
        BLUETOOTH,
        PHONE
    }

    private boolean mSpeakerOn = false;
    private boolean mBluetoothOn = false;
    private boolean mMuteOn = false;
    private int mPreviousSource = -1;
    private long mContactId = -1;
    private String mContactNumber = "";

    public OnGoingCall() {
    }


    /**
     * The read order must mirror writeToParcel exactly: speaker, Bluetooth, mute, then the long id
     * and the string number.
     */
    protected OnGoingCall(Parcel in) {
        mSpeakerOn = in.readByte() != 0;
        mBluetoothOn = in.readByte() != 0;
        mMuteOn = in.readByte() != 0;
        mContactId = in.readLong();
        mContactNumber = in.readString();
    }

    public boolean isSpeakerOn() {
        return mSpeakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.mSpeakerOn = speakerOn;
    }

    public boolean isBluetoothOn() {
        return mBluetoothOn;
    }

    public void setBluetoothOn(boolean bluetoothOn) {
        this.mBluetoothOn = bluetoothOn;
    }

    public boolean isMuteOn() {
        return mMuteOn;
    }

    public void setMuteOn(boolean muteOn) {
        this.mMuteOn = muteOn;
    }

    public long getContactId() {
        return mContactId;
    }

    public void setContactId(long contactId) {
        this.mContactId = contactId;
    }

    public String getContactNumber() {
        return mContactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.mContactNumber = contactNumber;
    }

    public void setPreviousSource(int previousSource) {
        this.mPreviousSource = previousSource;
    }

    public int getPreviousSource() {
        return mPreviousSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is one byte, 1 or 0, read back as true for any non-zero value. The id follows
        // as a long and the number as a string, matching the constructor's reads.
        dest.writeByte((byte) (mSpeakerOn ? 1 : 0));
        dest.writeByte((byte) (mBluetoothOn ? 1 : 0));
        dest.writeByte((byte) (mMuteOn ? 1 : 0));
        dest.writeLong(mContactId);
        dest.writeString(mContactNumber);
    }

    public static final Creator<OnGoingCall> CREATOR = new Creator<OnGoingCall>() {
        @Override
        public OnGoingCall createFromParcel(Parcel in) {
            return new OnGoingCall(in);
        }

        @Override
        public OnGoingCall[] newArray(int size) {
            return new OnGoingCall[size];
        }
    };
}
