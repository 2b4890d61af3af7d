/*
 * Each public method first checks that both contacts permissions are granted, so it writes nothing
 * when one is missing. It then updates the contacts provider through the ContentResolver. Starring
 * sets one Contacts row by id. Setting the primary number reads the contact's phone Data rows and
 * rewrites the primary flags of each.
 */
package com.torvidor.freedialer.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.utils.exception.DialerPermissionExceptionGroup;

import java.util.ArrayList;

/**
 * Writes to the phone's contacts. Each method throws DialerPermissionExceptionGroup, listing the
 * missing permissions, when the contacts may not be read and written.
 */
public class ContactsUtils {

    /**
     * Stars or unstars the contact, which puts it in or takes it out of the favourites.
     */
    public static void updateContactFavouriteStatus(Context context, String contactId, boolean starred) {
        checkContactsPermissions(context);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        // A contact id that matches no row changes nothing and raises no error.
        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId});
    }

    /**
     * Makes the given number the contact's primary (default) number and clears the mark from the
     * contact's other numbers.
     */
    public static void updateContactPrimaryNumber(Context context, String contactId, String number) {
        checkContactsPermissions(context);
        ContentResolver resolver = context.getContentResolver();
        // The projection order matters: column 0 is the row _ID and column 1 the number, and both
        // are read by index below.
        Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        // The provider can return a null cursor; then nothing is changed.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                // PhoneNumberUtils.compare ignores separators, so "691-234 5678" matches
                // "6912345678". Every matching row gets 1 and every other row gets 0. Several
                // matches can therefore all be marked, and no match clears the mark from all rows.
                int primary = PhoneNumberUtils.compare(number, c.getString(1)) ? 1 : 0;
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.IS_PRIMARY, primary);
                // IS_SUPER_PRIMARY is set together with IS_PRIMARY so the number is also the
                // default across the aggregated contact.
                values.put(ContactsContract.Data.IS_SUPER_PRIMARY, primary);
                resolver.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = ?",
                        new String[]{c.getString(0)});
            }
        } finally {
            c.close();
        }
    }

    private static void checkContactsPermissions(Context context) {
        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        // The exception is thrown without a throws clause, so it is unchecked and callers are not
        // forced to catch it. It lists only the permissions that are not granted.
        if (missingPermissions.size() > 0) {
            throw new DialerPermissionExceptionGroup(
                    context.getResources().getString(R.string.toast_missing_required_permissions),
                    missingPermissions.toArray(new String[missingPermissions.size()]));
        }
    }
}
