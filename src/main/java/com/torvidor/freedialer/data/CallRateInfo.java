/*
 * Carries call-rate details as public fields: country and type strings, an integer rate and
 * estimated time, and a canCall flag. All of them move between components as a Parcelable.
 */
package com.torvidor.freedialer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallRateInfo implements Parcelable {

    public String country;
    public String type;
    public int rate;
    public boolean canCall;
    public int estimatedTime;


    public CallRateInfo() {}

    public CallRateInfo(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(type);
        dest.writeInt(rate);
        // estimatedTime is written before canCall, and readFromParcel reads them in that same
        // order. Both methods must keep one sequence, or every later field shifts.
        dest.writeInt(estimatedTime);
        dest.writeByte((byte) (canCall ? 1 : 0));
    }

    public static final Parcelable.Creator<CallRateInfo> CREATOR = new Parcelable.Creator<CallRateInfo>() {
        public CallRateInfo createFromParcel(Parcel source) {
            return new CallRateInfo(source);
        }

        public CallRateInfo[] newArray(int size) {
            return new CallRateInfo[size];
        }
    };

    public void readFromParcel(Parcel source) {
        country = source.readString();
        type = source.readString();
        rate = source.readInt();
        estimatedTime = source.readInt();
        canCall = source.readByte() != 0;
    }
}
