/*
 * Creates and versions the SQLite database that keeps one row per clicked offer.
 * RalteTiaDBOperations opens it through this helper, and both use the shared column constants so
 * they name the same columns.
 */
package raltetia.minimob.com.db.operations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The offer wall's own database: one table of clicked offers.
 */
public class RalteTiaDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "raltetia.db";
    /**
     * Raising this number makes onUpgrade run the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_CLICKED_OFFERS = "clicked_offers";
    public static final String COLUMN_APP_ID = "app_id";
    public static final String COLUMN_CLICK_ID = "click_id";
    public static final String COLUMN_REFERRER = "referrer";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_CLICK_DATE = "click_date";

    public RalteTiaDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id lets repeated clicks on the same app each get their own row, since
        // no column is unique. Every other column, the date included, is TEXT.
        db.execSQL("CREATE TABLE " + TABLE_CLICKED_OFFERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_APP_ID + " TEXT, " + COLUMN_CLICK_ID + " TEXT, " + COLUMN_REFERRER + " TEXT, "
                + COLUMN_DEVICE_ID + " TEXT, " + COLUMN_CLICK_DATE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table together with every stored click, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLICKED_OFFERS);
        onCreate(db);
    }
}
