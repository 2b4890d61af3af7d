/*
 * Each method opens its own helper, works on the single ongoing-call row and closes the helper in
 * finally, so no connection is held between calls. createOnGoingCall must run before
 * updateOngoingCall has a row to change, and deleteOngoingCall clears it; toContentValues is the
 * one mapping from OnGoingCall to columns.
 */
package com.torvidor.freedialer.db.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvidor.freedialer.data.OnGoingCall;
import com.torvidor.freedialer.db.FreeDialerDBHelper;

/**
 * Writes of the app's database: the single ongoing-call row.
 */
public class FreeDialerDBOperations {

    /**
     * Stores the call that starts now, replacing any row a previous call left behind.
     */
    public static void createOnGoingCall(Context context, OnGoingCall onGoingCall) {
        FreeDialerDBHelper helper = new FreeDialerDBHelper(context);
        try {
            ContentValues values = toContentValues(onGoingCall);
            // The fixed id makes a second insert collide with the first, and CONFLICT_REPLACE then
            // overwrites it, so at most one row exists.
            values.put(FreeDialerDBHelper.COLUMN_ID, FreeDialerDBHelper.ONGOING_CALL_ROW_ID);
            helper.getWritableDatabase().insertWithOnConflict(FreeDialerDBHelper.TABLE_ONGOING_CALL, null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
    }

    /**
     * Saves the audio state of the call in progress; does nothing when no call is stored.
     */
    public static void updateOngoingCall(Context context, OnGoingCall onGoingCall) {
        FreeDialerDBHelper helper = new FreeDialerDBHelper(context);
        try {
            // The values carry no _id, so the row keeps its key; zero rows are updated when none
            // exists.
            helper.getWritableDatabase().update(FreeDialerDBHelper.TABLE_ONGOING_CALL,
                    toContentValues(onGoingCall), FreeDialerDBHelper.COLUMN_ID + " = ?",
                    new String[]{FreeDialerDBHelper.ONGOING_CALL_ROW_ID});
        } finally {
            helper.close();
        }
    }

    public static void deleteOngoingCall(Context context) {
        FreeDialerDBHelper helper = new FreeDialerDBHelper(context);
        try {
            // A null where clause removes every row, not only the fixed id.
            helper.getWritableDatabase().delete(FreeDialerDBHelper.TABLE_ONGOING_CALL, null, null);
        } finally {
            helper.close();
        }
    }

    private static ContentValues toContentValues(OnGoingCall onGoingCall) {
        ContentValues values = new ContentValues();
        // Booleans are stored as 1 or 0; FreeDialerDBQueries reads them back as true for any
        // non-zero value.
        values.put(FreeDialerDBHelper.COLUMN_SPEAKER_ON, onGoingCall.isSpeakerOn() ? 1 : 0);
        values.put(FreeDialerDBHelper.COLUMN_BLUETOOTH_ON, onGoingCall.isBluetoothOn() ? 1 : 0);
        values.put(FreeDialerDBHelper.COLUMN_MUTE_ON, onGoingCall.isMuteOn() ? 1 : 0);
        values.put(FreeDialerDBHelper.COLUMN_PREVIOUS_SOURCE, onGoingCall.getPreviousSource());
        values.put(FreeDialerDBHelper.COLUMN_CONTACT_ID, onGoingCall.getContactId());
        values.put(FreeDialerDBHelper.COLUMN_CONTACT_NUMBER, onGoingCall.getContactNumber());
        return values;
    }
}
