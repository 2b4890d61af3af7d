/*
 * Creates the database file on first open with one table whose columns mirror an OnGoingCall, with
 * flags stored as 0 or 1 integers.
 */
package com.torvidor.freedialer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own SQLite database. It holds the call in progress as a single row of the
 * ongoing-call table, always under ONGOING_CALL_ROW_ID.
 */
public class FreeDialerDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "freedialer.db";
    /**
     * Raising this version runs onUpgrade, which drops the table and loses any stored call.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_ONGOING_CALL = "ongoing_call";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SPEAKER_ON = "speaker_on";
    public static final String COLUMN_BLUETOOTH_ON = "bluetooth_on";
    public static final String COLUMN_MUTE_ON = "mute_on";
    public static final String COLUMN_PREVIOUS_SOURCE = "previous_source";
    public static final String COLUMN_CONTACT_ID = "contact_id";
    public static final String COLUMN_CONTACT_NUMBER = "contact_number";

    /**
     * Passed as a string both in selection arguments and as the inserted _id value; the INTEGER
     * PRIMARY KEY column stores it as the integer 1.
     */
    public static final String ONGOING_CALL_ROW_ID = "1";

    public FreeDialerDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // previous_source and contact_id default to -1, while the three flags default to 0.
        db.execSQL("CREATE TABLE " + TABLE_ONGOING_CALL + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_SPEAKER_ON + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_BLUETOOTH_ON + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_MUTE_ON + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_PREVIOUS_SOURCE + " INTEGER NOT NULL DEFAULT -1, "
                + COLUMN_CONTACT_ID + " INTEGER NOT NULL DEFAULT -1, "
                + COLUMN_CONTACT_NUMBER + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ONGOING_CALL);
        onCreate(db);
    }
}
