package com.torvidor.freedialer.UI.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.service.RequestsHandlingService;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandIns;

/**
 * Test plumbing for the contacts and call-log screens: an in-memory SQLite stand-in for the
 * phone's contacts provider ("com.android.contacts") and call log ("call_log"), with the columns
 * the app reads, and the common set-up of a registered user with the bound request service.
 */
public class ContactsTestProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    /**
     * A fresh app state: singletons cleared, servers reset, permissions granted, user registered
     * (with the account server too, 100 credits), empty providers installed and the request service
     * bound. Returns the contacts provider.
     */
    public static ContactsTestProvider setUp() {
        TestSupport.resetSingletons();
        StandIns.start().resetAll();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        preferences.setAuthToken(StandIns.start().account.register(preferences.getUserDeviceId(), "00306900000001"));
        StandIns.start().account.setCredits(preferences.getUserDeviceId(), 100);
        preferences.setUserCredits(100);
        preferences.setUserRegistered(true);
        preferences.setUserInternationalCallingCode("30");
        RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RequestsHandlingService.class), service.onBind(null));
        Robolectric.setupContentProvider(ContactsTestProvider.class, "call_log");
        return Robolectric.setupContentProvider(ContactsTestProvider.class, "com.android.contacts");
    }

    /**
     * Adds a contact with its phone numbers (number, type pairs) and returns its id.
     */
    public long addContact(String name, boolean starred, Object... numbersAndTypes) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("lookup", "lookup-" + name);
        contact.put("starred", starred ? 1 : 0);
        contact.put("has_phone_number", numbersAndTypes.length > 0 ? 1 : 0);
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

    /**
     * One contacts column of the contact.
     */
    public String contactValue(long contactId, String column) {
        try (Cursor c = mDb.rawQuery("SELECT " + column + " FROM contacts WHERE _id = ?",
                new String[]{String.valueOf(contactId)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * The number of the contact flagged as its default (super primary) one.
     */
    public String superPrimaryNumber(long contactId) {
        try (Cursor c = mDb.rawQuery("SELECT data1 FROM data WHERE contact_id = ? AND is_super_primary = 1",
                new String[]{String.valueOf(contactId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Adds a call to the call log (type 1 incoming, 2 outgoing, 3 missed).
     */
    public static void addCall(String number, String name, long date, int type) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("name", name);
        call.put("numbertype", 2);
        call.put("date", date);
        call.put("duration", 30);
        call.put("type", type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT,"
                + " lookup TEXT, starred INTEGER, has_phone_number INTEGER)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                + " mimetype TEXT DEFAULT 'vnd.android.cursor.item/phone_v2', data1 TEXT, data2 INTEGER,"
                + " data3 TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, numbertype INTEGER,"
                + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
        return true;
    }

    /**
     * contacts..., data... (also data/phones), phone_lookup/NUMBER and calls.
     */
    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        return first.equals("contacts") || first.equals("calls") ? first : "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            return phoneLookup(uri.getLastPathSegment(), projection);
        }
        // The contacts app's collation is unknown to plain SQLite.
        String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, order);
    }

    private Cursor phoneLookup(String number, String[] projection) {
        MatrixCursor result = new MatrixCursor(projection);
        try (Cursor c = mDb.rawQuery("SELECT c._id, c.display_name, c.lookup, d.data1 FROM data d"
                + " JOIN contacts c ON c._id = d.contact_id", null)) {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(3))) {
                    MatrixCursor.RowBuilder row = result.newRow();
                    for (String column : projection) {
                        row.add(c.getString(c.getColumnIndexOrThrow(column.equals("number") ? "data1" : column)));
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
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
