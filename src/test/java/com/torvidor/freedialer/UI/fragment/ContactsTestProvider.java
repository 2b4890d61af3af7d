/*
 * Backs the contacts and call-log content providers with in-memory SQLite tables and prepares the
 * app for tests. setUp resets shared singletons, grants permissions, registers the user on the
 * account server with 100 credits and registers one provider instance per authority. It returns
 * the contacts instance, so addContact and value work on that instance's database, while addCall
 * writes through the content resolver to the call_log instance. query serves plain table reads by
 * the URI's first path segment and answers phone_lookup by comparing numbers in code.
 */
package com.torvidor.freedialer.UI.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandIns;

/**
 * Test plumbing for the screens that read the phone's contacts and call log: an in-memory SQLite
 * stand-in for both providers ("com.android.contacts", "call_log") and a registered user.
 */
public class ContactsTestProvider extends ContentProvider {
    /**
     * Each instance has its own in-memory database, made in onCreate, so the two authorities share
     * no rows.
     */
    private SQLiteDatabase mDb;

    /** Registered user (also on the account server, 100 credits), permissions, service, empty providers. */
    public static ContactsTestProvider setUp() {
        TestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        // The token returned by the server's register call is stored as the app's auth token.
        preferences.setAuthToken(StandIns.start().account.register(preferences.getUserDeviceId(), "00306900000001"));
        StandIns.start().account.setCredits(preferences.getUserDeviceId(), 100);
        // Local and server balances both start at 100, so they agree until a test changes one of
        // them.
        preferences.setUserCredits(100);
        preferences.setUserRegistered(true);
        preferences.setUserInternationalCallingCode("+30");
        TestSupport.bindRequestsService(app);
        Robolectric.setupContentProvider(ContactsTestProvider.class, "call_log");
        // The contacts instance is returned, so tests can add contacts straight into its database.
        return Robolectric.setupContentProvider(ContactsTestProvider.class, "com.android.contacts");
    }

    /** Adds a contact with its (number, type) pairs; returns its id. */
    public long addContact(String name, boolean starred, Object... numbersAndTypes) {
        // numbersAndTypes alternates a String number and an Integer type, e.g. ("2101234567",
        // TYPE_HOME, "6912345678", TYPE_MOBILE) gives two phone rows; an odd count or another type
        // throws. With no pairs, has_phone_number is 0. The lookup key is "lookup-" plus the name,
        // on the contact and on each phone.
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("lookup", "lookup-" + name);
        contact.put("starred", starred ? 1 : 0);
        contact.put("has_phone_number", numbersAndTypes.length > 0 ? 1 : 0);
        // The id SQLite assigns becomes the contact_id of the phone rows.
        long id = mDb.insert("contacts", null, contact);
        for (int i = 0; i < numbersAndTypes.length; i += 2) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("lookup", "lookup-" + name);
            phone.put("data1", (String) numbersAndTypes[i]);
            phone.put("data2", (Integer) numbersAndTypes[i + 1]);
            mDb.insert("data", null, phone);
        }
        return id;
    }

    /** The first value the query gives for the id, or null. */
    public String value(String sql, long id) {
        // The id is bound as the query's single ? argument; only the first column of the first row
        // is returned.
        try (Cursor c = mDb.rawQuery(sql, new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Adds a call to the call log (type 1 incoming, 2 outgoing, 3 missed); a number without a name has no type. */
    public static void addCall(String number, String name, long date, int type) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("name", name);
        // Every call is logged with a 30 s duration, whatever its type.
        call.put("numbertype", name == null ? 0 : Phone.TYPE_MOBILE);
        call.put("date", date);
        call.put("duration", 30);
        call.put("type", type);
        // Goes through the content resolver, so the row reaches the instance registered for
        // call_log, not the one setUp returns.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database held only in memory, which is lost with the instance.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT,"
                + " lookup TEXT, starred INTEGER, has_phone_number INTEGER)");
        // mimetype defaults to the phone item type, so every data row added counts as a phone
        // number.
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                + " mimetype TEXT DEFAULT 'vnd.android.cursor.item/phone_v2', data1 TEXT, data2 INTEGER,"
                + " data3 TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, numbertype INTEGER,"
                + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
        return true;
    }

    /** contacts, calls, and data for data/... (phones too). */
    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        return first.equals("contacts") || first.equals("calls") ? first : "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // phone_lookup rows are built in code; every other URI is a plain query on its table.
        if (!uri.getPathSegments().get(0).equals("phone_lookup")) {
            // Plain SQLite lacks the contacts app's collation.
            String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
            return mDb.query(table(uri), projection, selection, selectionArgs, null, null, order);
        }
        MatrixCursor result = new MatrixCursor(projection);
        // Scans every phone row joined with its contact; the selection, arguments and sort order
        // passed in are not applied on this path.
        try (Cursor c = mDb.rawQuery("SELECT c.*, d.data1 FROM data d JOIN contacts c ON c._id = d.contact_id", null)) {
            while (c.moveToNext()) {
                // PhoneNumberUtils.compare matches numbers as phone numbers rather than by string
                // equality, so the number in the URI's last segment need not match the stored text
                // exactly.
                if (PhoneNumberUtils.compare(uri.getLastPathSegment(), c.getString(c.getColumnIndex("data1")))) {
                    MatrixCursor.RowBuilder row = result.newRow();
                    for (String column : projection) {
                        // Each requested column is copied as a string; a column that the joined
                        // row lacks throws.
                        row.add(c.getString(c.getColumnIndexOrThrow(column)));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
