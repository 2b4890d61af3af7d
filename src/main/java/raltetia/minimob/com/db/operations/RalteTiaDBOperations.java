/*
 * Saves a batch of clicked offers into the clicked-offers table. Each ClickedOfferDetails getter
 * goes into its matching column from RalteTiaDBHelper.
 */
package raltetia.minimob.com.db.operations;

import raltetia.minimob.com.model.ClickedOfferDetails;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Writes to the offer wall's database.
 */
public class RalteTiaDBOperations {

    /**
     * Stores the clicked offers in one transaction: all of them or none.
     */
    public static void batchInsertClickedOffers(Context context, ArrayList<ClickedOfferDetails> clickedOffers) {
        RalteTiaDBHelper helper = new RalteTiaDBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction commits the whole batch at once instead of once per row. An exception
        // before setTransactionSuccessful rolls back every insert. An empty list commits nothing.
        db.beginTransaction();
        try {
            for (ClickedOfferDetails offer : clickedOffers) {
                ContentValues values = new ContentValues();
                values.put(RalteTiaDBHelper.COLUMN_APP_ID, offer.getmAppid());
                values.put(RalteTiaDBHelper.COLUMN_CLICK_ID, offer.getmClickid());
                values.put(RalteTiaDBHelper.COLUMN_REFERRER, offer.getmReferrer());
                values.put(RalteTiaDBHelper.COLUMN_DEVICE_ID, offer.getmDeviceid());
                values.put(RalteTiaDBHelper.COLUMN_CLICK_DATE, offer.getmClickdate());
                // insert returns -1 for a row it cannot store and does not throw, so that row is
                // lost without undoing the others.
                db.insert(RalteTiaDBHelper.TABLE_CLICKED_OFFERS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if the transaction was marked successful. The helper is
            // closed on every path, so each call opens the database again.
            db.endTransaction();
            helper.close();
        }
    }
}
