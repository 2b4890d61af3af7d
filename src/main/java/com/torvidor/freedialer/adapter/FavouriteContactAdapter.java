package com.torvidor.freedialer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.query.util.QueryUtils;

/**
 * The starred contacts grid: photo or coloured initials and the name of each contact of the
 * cursor (columns _ID, DISPLAY_NAME, PHOTO_URI, LOOKUP_KEY).
 */
public class FavouriteContactAdapter extends CursorAdapter {

    public FavouriteContactAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_favourite_contact_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Contact contact = ContactsAdapter.contactFromCursor(cursor);
        // getContactFromView reads the contact id back from the cell.
        view.setTag(contact.getId());
        ((TextView) view.findViewById(R.id.row_favourite_contact_name)).setText(contact.getDisplayName());
        ContactsAdapter.bindAvatar(context, contact,
                (ImageView) view.findViewById(R.id.row_favourite_contact_photo),
                (TextView) view.findViewById(R.id.row_favourite_contact_initials));
    }

    /**
     * The contact shown in a cell, with its phone numbers, the default (super primary) one flagged
     * as favourite, and a selected number: the favourite one, else the first.
     */
    public Contact getContactFromView(View view) {
        String contactId = (String) view.getTag();
        Contact contact = QueryUtils.fetchContactById(mContext, Long.parseLong(contactId));
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "
                        + ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " = ?",
                new String[]{contactId, "1"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                for (PhoneNumber phoneNumber : contact.getPhoneNumberList()) {
                    if (cursor.getString(0).equals(phoneNumber.getOriginalNumber())) {
                        phoneNumber.setIsFavourite(true);
                    }
                }
            }
            cursor.close();
        }
        PhoneNumber favouriteNumber = contact.getFavouriteNumber();
        if (favouriteNumber != null) {
            contact.setPhoneNumberInfo(favouriteNumber);
        } else if (!contact.getPhoneNumberList().isEmpty()) {
            contact.setPhoneNumberInfo(contact.getPhoneNumberList().get(0));
        }
        return contact;
    }
}
