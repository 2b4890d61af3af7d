/*
 * Holds one phone number with no link to a contact: raw and display forms, a number type, calling
 * and country codes, a description and a favourite flag. The type is compared with the platform's
 * ContactsContract phone type constants for the mobile, work and home checks. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, starting with the
 * formatted number.
 */
package com.torvidor.freedialer.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

/**
 * Class to hold information about PhoneNumber,
 * no reference to a Contact
 *
 */
public class PhoneNumber implements Parcelable
{
    /**
     * Defaults to -1, which matches none of the platform type constants, so a number with no type
     * set answers false to isMobile, isWork and isHome.
     */
    private int mNumberType = -1;

    private String mCallingCode;
    private String mOriginalNumber; //The number in its raw format
    private String mFormattedNumber; //The number in displayable format
    private String mCountryCode;
    private String mDescription;
    private boolean mIsFavourite = false;

    /**
     * Any other type, including a custom one, returns false.
     */
    public boolean isMobile()
    {
        return mNumberType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    }

    public boolean isWork()
    {
        return mNumberType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
    }

    public boolean isHome()
    {
        return mNumberType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
    }

    public PhoneNumber(){

    }

    /**
     * Order: formatted, original, type, calling code, country code, description, then the
     * favourite byte. Contact rebuilds its numbers through CREATOR, so this sequence and
     * writeToParcel must stay in step.
     */
    protected PhoneNumber(Parcel in) {
        this.mFormattedNumber = in.readString();
        this.mOriginalNumber = in.readString();
        this.mNumberType = in.readInt();
        this.mCallingCode = in.readString();
        this.mCountryCode = in.readString();
        this.mDescription = in.readString();
        this.mIsFavourite = in.readByte() != 0;
    }

    /**
     * Leaves the original number null and the favourite flag false; those are set through their
     * own setters.
     */
    public PhoneNumber(String formattedNumber, int numberType, String callingCode, String countryCode, String description) {
        mFormattedNumber = formattedNumber;
        mNumberType = numberType;
        mCallingCode = callingCode;
        mCountryCode = countryCode;
        mDescription = description;
    }

    public String getCallingCode() {
        return mCallingCode;
    }

    public void setCallingCode(String callingCode) {
        this.mCallingCode = callingCode;
    }

    public String getCountryCode(){
        return mCountryCode;
    }

    public void setCountryCode(String countryCode){
        this.mCountryCode = countryCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getFormattedNumber() {
        return mFormattedNumber;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.mFormattedNumber = formattedNumber;
    }

    public void setNumberType(int numberType) {
        this.mNumberType = numberType;
    }

    public int getNumberType() {
        return mNumberType;
    }

    public boolean isFavourite() {
        return mIsFavourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.mIsFavourite = isFavourite;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFormattedNumber);
        dest.writeString(mOriginalNumber);
        dest.writeInt(mNumberType);
        dest.writeString(mCallingCode);
        dest.writeString(mCountryCode);
        dest.writeString(mDescription);
        // The favourite flag is one byte, 1 or 0, read back as true for any non-zero value.
        dest.writeByte((byte) (mIsFavourite ? 1 : 0));
    }



    public String getOriginalNumber() {
        return mOriginalNumber;
    }

    public void setOriginalNumber(String originalNumber) {
        this.mOriginalNumber = originalNumber;
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
