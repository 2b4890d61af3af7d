/*
 * Reads back the ongoing-call row that FreeDialerDBOperations writes and turns its columns into an
 * OnGoingCall.
 */
package com.torvidor.freedialer.db.queries;

import android.content.Context;
import android.database.Cursor;

import com.torvidor.freedialer.data.OnGoingCall;
import com.torvidor.freedialer.db.FreeDialerDBHelper;

/**
 * Reads of the app's database.
 */
public class FreeDialerDBQueries {

    /**
     * Returns the call in progress, or null when no call is stored.
     */
    public static OnGoingCall fetchOngoingCall(Context context) {
        FreeDialerDBHelper helper = new FreeDialerDBHelper(context);
        Cursor c = null;
        try {
            // A null column list selects every column, which the getColumnIndexOrThrow calls below
            // rely on.
            c = helper.getReadableDatabase().query(FreeDialerDBHelper.TABLE_ONGOING_CALL, null,
                    FreeDialerDBHelper.COLUMN_ID + " = ?", new String[]{FreeDialerDBHelper.ONGOING_CALL_ROW_ID},
                    null, null, null);
            // An empty table gives null, so callers must check before using the result.
            if (!c.moveToFirst()) {
                return null;
            }
            OnGoingCall onGoingCall = new OnGoingCall();
            // Any non-zero integer reads as true.
            onGoingCall.setSpeakerOn(c.getInt(c.getColumnIndexOrThrow(FreeDialerDBHelper.COLUMN_SPEAKER_ON)) != 0);
            onGoingCall.setBluetoothOn(c.getInt(c.getColumnIndexOrThrow(FreeDialerDBHelper.COLUMN_BLUETOOTH_ON)) != 0);
            onGoingCall.setMuteOn(c.getInt(c.getColumnIndexOrThrow(FreeDialerDBHelper.COLUMN_MUTE_ON)) != 0);
            onGoingCall.setPreviousSource(c.getInt(c.getColumnIndexOrThrow(FreeDialerDBHelper.COLUMN_PREVIOUS_SOURCE)));
            onGoingCall.setContactId(c.getLong(c.getColumnIndexOrThrow(FreeDialerDBHelper.COLUMN_CONTACT_ID)));
            onGoingCall.setContactNumber(c.getString(c.getColumnIndexOrThrow(FreeDialerDBHelper.COLUMN_CONTACT_NUMBER)));
            return onGoingCall;
        } finally {
            // The finally block closes the cursor and the helper on every exit, including the
            // early null return and any exception.
            if (c != null) {
                c.close();
            }
            helper.close();
        }
    }
}
