/*
 * Models a contact with one selected PhoneNumber and a list of all its numbers.
 * getSelectedPhoneNumber, getCountryCode, getCallingCode and getNumberType forward to the selected
 * number, so it must be set before they are called. Parceling writes the id, name, selected
 * number, lookup key, photo URI and typed number list, and readFromParcel reads them back in that
 * order.
 */
package com.torvidor.freedialer.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class to hold information about Contacts
 *
 */
public class Contact implements Parcelable {
    private String mId;
    private String mDisplayName;
    private PhoneNumber mSelectedPhoneNumber;
    private String mLookUpKey;
    /**
     * Starts as an empty list so the parcel constructor can fill it in place through
     * readTypedList. The full constructor and the setter may replace it, including with null.
     */
    private ArrayList<PhoneNumber> mPhoneNumberList = new ArrayList<>();
    private Uri mPhotoUri;

    public Contact() {
    }

    public Contact(Parcel source) {
        readFromParcel(source);
    }

    public Contact(String id, String displayName, PhoneNumber selectedPhoneNumber, Uri photoUri,
                   String lookUpKey, ArrayList<PhoneNumber> phoneNumberList) {
        mId = id;
        mDisplayName = displayName;
        mSelectedPhoneNumber = selectedPhoneNumber;
        mPhotoUri = photoUri;
        mLookUpKey = lookUpKey;
        mPhoneNumberList = phoneNumberList;
    }

    /**
     * Scans every number and keeps the last one marked favourite, so with two favourites the later
     * one wins. Returns null when the list is null, empty or has no number marked.
     */
    public PhoneNumber getFavouriteNumber()
    {
        PhoneNumber favouriteNumber = null;
        if (mPhoneNumberList != null && mPhoneNumberList.size() > 0)
        {
            for (PhoneNumber p: mPhoneNumberList)
            {
                if (p.isFavourite())
                {
                    favouriteNumber = p;
                }
            }
        }
        return favouriteNumber;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setPhotoUri(Uri photoUri) {
        mPhotoUri = photoUri;
    }

    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }


    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Throws NullPointerException when no selected number has been set, as do the other getters
     * that forward to it.
     */
    public String getSelectedPhoneNumber() {
        return mSelectedPhoneNumber.getFormattedNumber();
    }

    public PhoneNumber getSelectedPhoneNumberInfo() {
        return mSelectedPhoneNumber;
    }

    public String getCountryCode(){
        return mSelectedPhoneNumber.getCountryCode();
    }

    public String getCallingCode() {
        return mSelectedPhoneNumber.getCallingCode();
    }

    public void setPhoneNumberInfo(PhoneNumber phoneNumber){
        mSelectedPhoneNumber = phoneNumber;
    }

    public int getNumberType() {
        return mSelectedPhoneNumber.getNumberType();
    }

    public void setLookUpKey(String lookUpKey) {
        mLookUpKey = lookUpKey;
    }

    public String getLookUpKey() {
        return mLookUpKey;
    }

    public void setPhoneNumberList(ArrayList<PhoneNumber> phoneNumberList) {mPhoneNumberList = phoneNumberList;}

    public ArrayList<PhoneNumber> getPhoneNumberList() {
        return mPhoneNumberList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mDisplayName);
        // writeParcelable records the class along with the data, which is why readFromParcel
        // passes PhoneNumber's class loader. A null selected number reads back as null.
        dest.writeParcelable(mSelectedPhoneNumber, flags);
        dest.writeString(mLookUpKey);
        // The URI travels as a parcelable, so a contact without a photo reads back without one.
        dest.writeParcelable(mPhotoUri, flags);
        // Elements are written without class names, so the reader must supply PhoneNumber.CREATOR,
        // as readFromParcel does.
        dest.writeTypedList(mPhoneNumberList);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public void readFromParcel(Parcel source) {
        mId = source.readString();
        mDisplayName = source.readString();
        mSelectedPhoneNumber = source.readParcelable(PhoneNumber.class.getClassLoader());
        mLookUpKey = source.readString();
        mPhotoUri = source.readParcelable(Uri.class.getClassLoader());
        // readTypedList makes the existing list's contents match the parcel, so it relies on
        // mPhoneNumberList being non-null. The field initialiser guarantees this for the parcel
        // constructor.
        source.readTypedList(mPhoneNumberList, PhoneNumber.CREATOR);
    }
}
