/*
 * Fills each phone-number row of a contact's detail list from the cursor's NUMBER and TYPE columns
 * and sends every tap back to the hosting activity, which decides how to call, text or open
 * WhatsApp. The adapter keeps no state of its own; all it remembers per row is the number captured
 * in that row's listeners.
 */
package com.torvidor.freedialer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.ContactDetailActivity;
import com.torvidor.freedialer.utils.FreeDialerUtils;

/**
 * The numbers of a contact in ContactDetailActivity, from its ContactsContract.Data phone rows:
 * the number and its type, an SMS and a WhatsApp button. A tap on the row calls the number. The
 * context must be the ContactDetailActivity.
 */
public class ContactDetailAdapter extends CursorAdapter {

    public ContactDetailAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_contact_detail_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Any other context type fails here with ClassCastException, because the listeners need
        // the activity's callbacks.
        final ContactDetailActivity activity = (ContactDetailActivity) context;
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor was queried
        // without this column.
        final String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
        int numberType = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));

        ((TextView) view.findViewById(R.id.row_contact_detail_number)).setText(number);
        ((TextView) view.findViewById(R.id.row_contact_detail_type)).setText(FreeDialerUtils.getPhoneType(context, numberType));

        // Listeners are set again on every bind because CursorAdapter recycles row views; each one
        // captures this row's number, so a reused view never calls an old number.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onListItemClick(number);
            }
        });
        view.findViewById(R.id.row_contact_detail_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onMsgClickListener(number);
            }
        });
        view.findViewById(R.id.row_contact_detail_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onWhatsappClickListener(number);
            }
        });
    }
}
