/*
 * Wraps ContactsContract queries into Contact objects and plain values. fetchContactById is the
 * core: it reads a contact's row, then its phone rows, and getContactByPhoneNumber reuses it after
 * mapping a number to a contact id through PhoneLookup. Every query closes its cursor in finally,
 * and a null cursor from the resolver is treated as no result.
 */
package com.torvidor.freedialer.query.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.utils.FreeDialerUtils;

import java.util.ArrayList;

/**
 * Reads of the phone's contacts.
 */
public class QueryUtils {

    /**
     * The contact that has this number, with all its numbers and the matching one selected; null
     * when no contact has it. A null number throws NullPointerException.
     */
    public static Contact getContactByPhoneNumber(Context context, String number) {
        // Uri.encode escapes characters such as '+' and '#' so the number survives as one path
        // segment of the lookup URI.
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(lookupUri, new String[]{PhoneLookup._ID}, null, null, null);
        if (c == null) {
            return null;
        }
        long contactId;
        try {
            // Only the first matching contact is used when several share the number.
            if (!c.moveToFirst()) {
                return null;
            }
            contactId = c.getLong(0);
        } finally {
            c.close();
        }

        // The second query returns numbers in their stored form, so the lookup match has to be
        // found again among them.
        Contact contact = fetchContactById(context, contactId);
        if (contact == null) {
            return null;
        }
        PhoneNumber selected = null;
        for (PhoneNumber phoneNumber : contact.getPhoneNumberList()) {
            // Both the stored and the formatted form are tried, so the caller's number may match
            // either; the first matching number wins.
            if (PhoneNumberUtils.compare(number, phoneNumber.getOriginalNumber())
                    || PhoneNumberUtils.compare(number, phoneNumber.getFormattedNumber())) {
                selected = phoneNumber;
                break;
            }
        }
        // When no number matches, the first one is selected; a contact with no numbers gets null
        // as its selected number.
        if (selected == null && contact.getPhoneNumberList().size() > 0) {
            selected = contact.getPhoneNumberList().get(0);
        }
        contact.setPhoneNumberInfo(selected);
        return contact;
    }

    /**
     * The contact with its name, photo, lookup key and numbers, or null when there is none. Each
     * number keeps the stored text as its original number and gets the stored-MSISDN form as its
     * formatted number, with country and type filled in. No number is selected.
     */
    public static Contact fetchContactById(Context context, long contactId) {
        // The same id argument serves the contact query and the phone query.
        String[] selectionArgs = new String[]{String.valueOf(contactId)};
        Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.LOOKUP_KEY},
                Contacts._ID + " = ?", selectionArgs, null);
        if (c == null) {
            return null;
        }
        Contact contact = new Contact();
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // The id is taken from the argument, not from the cursor, so the projection does not
            // need _ID.
            contact.setId(String.valueOf(contactId));
            contact.setDisplayName(c.getString(0));
            String photoUri = c.getString(1);
            contact.setPhotoUri(photoUri == null ? null : Uri.parse(photoUri));
            contact.setLookUpKey(c.getString(2));
        } finally {
            c.close();
        }

        // A null phone cursor leaves the list empty rather than failing the whole contact.
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
        Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.TYPE}, Phone.CONTACT_ID + " = ?", selectionArgs, null);
        if (phones != null) {
            try {
                while (phones.moveToNext()) {
                    PhoneNumber phoneNumber = new PhoneNumber();
                    phoneNumber.setOriginalNumber(phones.getString(0));
                    phoneNumber.setNumberType(phones.getInt(1));
                    // Both utility calls receive the stored text; what gets added is the result of
                    // getCountryCodeAndTypeFromPhoneNumber, which need not be the same object.
                    phoneNumber.setFormattedNumber(
                            FreeDialerUtils.insertCountryCodeToPhoneNumber(context, phones.getString(0)));
                    phoneNumbers.add(FreeDialerUtils.getCountryCodeAndTypeFromPhoneNumber(context, phoneNumber));
                }
            } finally {
                phones.close();
            }
        }
        contact.setPhoneNumberList(phoneNumbers);
        return contact;
    }

    /**
     * Id of the contact that has this number, preferring one with the given name; "" when none.
     */
    public static String fetchContactIdFromPhoneNumber(Context context, String number, String displayName) {
        // Empty or null input returns "" without a query.
        if (number == null || number.isEmpty()) {
            return "";
        }
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(lookupUri,
                new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
        String contactId = "";
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Trace with rows (7, "X") then (9, "Y") and displayName "Y": row 7 sets "7"
                    // because nothing is chosen yet, then row 9 matches the name, replaces it with
                    // "9" and stops the loop. If no row matches, the first row's id stays.
                    boolean sameName = displayName != null && displayName.equals(c.getString(1));
                    if (contactId.isEmpty() || sameName) {
                        contactId = c.getString(0);
                    }
                    if (sameName) {
                        break;
                    }
                }
            } finally {
                c.close();
            }
        }
        return contactId;
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public static Uri getContactPhotoUri(Context context, String contactId) {
        Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts.PHOTO_URI},
                Contacts._ID + " = ?", new String[]{contactId}, null);
        if (c == null) {
            return null;
        }
        try {
            // A contact without a photo, or an id that matches no row, gives null.
            if (c.moveToFirst() && c.getString(0) != null) {
                return Uri.parse(c.getString(0));
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Whether the contact is starred in the provider.
     */
    public static boolean isContactFavourite(Context context, String lookUpKey) {
        if (lookUpKey == null) {
            return false;
        }
        Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts.STARRED},
                Contacts.LOOKUP_KEY + " = ?", new String[]{lookUpKey}, null);
        if (c == null) {
            return false;
        }
        try {
            // STARRED is 1 for a starred contact; an unknown lookup key gives false because the
            // cursor is empty.
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }
}
