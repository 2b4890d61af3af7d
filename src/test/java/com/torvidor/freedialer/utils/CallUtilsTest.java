package com.torvidor.freedialer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.DialerActivity;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.data.Call;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.data.enums.CallHandler;
import com.torvidor.freedialer.utils.exception.DialerPermissionExceptionGroup;
import com.torvidor.freedialer.utils.exception.NotEnoughCreditsException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The call branches of CallUtils and the provider writes of CallUtils and ContactsUtils. */
@RunWith(RobolectricTestRunner.class)
public class CallUtilsTest {

    private static final String NUMBER = "00306912345678";

    private Activity mActivity;
    private PreferencesManager mPreferences;
    private Contact mContact;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mPreferences = PreferencesManager.getInstance(mActivity);
        FreeDialerApplication.getInstance().resetCallRate();
        mContact = new Contact();
        mContact.setId("-1");
        mContact.setPhoneNumberInfo(new PhoneNumber(NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                "30", "GR", "mobile"));
    }

    @Test
    public void nativeHandlerCallsThroughThePhonesDialer() throws Exception {
        mPreferences.setSelectedDefaultCaller(CallHandler.NATIVE);
        // Credits don't matter to the phone's own dialer.
        FreeDialerApplication.getInstance().setCallRate(10);

        CallUtils.startCallActivity(mActivity, mContact);

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:" + NUMBER, started.getData().toString());
        assertFalse(started.getComponent() != null
                && started.getComponent().getClassName().equals(DialerActivity.class.getName()));
    }

    @Test
    public void knownRateNeedsCreditsForOneUnit() throws Exception {
        FreeDialerApplication.getInstance().setCallRate(10);
        mPreferences.setUserCredits(9);
        try {
            CallUtils.startCallActivity(mActivity, mContact);
            fail("9 credits at rate 10 must not start a call");
        } catch (NotEnoughCreditsException expected) {
            assertNull(shadowOf(mActivity).getNextStartedActivity());
        }

        mPreferences.setUserCredits(10);
        CallUtils.startCallActivity(mActivity, mContact);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10, started.getIntExtra(DialerActivity.EXTRA_CALL_RATE, -1));
        Contact sent = started.getParcelableExtra(DialerActivity.EXTRA_CONTACT);
        assertEquals(NUMBER, sent.getSelectedPhoneNumber());
    }

    @Test
    public void unknownRateLetsDialerActivityFindIt() throws Exception {
        CallUtils.startCallActivity(mActivity, mContact);

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals(NUMBER, started.getData().getSchemeSpecificPart());
        assertFalse(started.hasExtra(DialerActivity.EXTRA_CONTACT));
    }

    @Test
    public void callLogRowReadsBackAsTheSameCall() {
        Call call = new Call();
        call.setCallType(2);
        call.setIsNew(true);
        call.setDuration(42);
        call.setDisplayName("Maria");
        call.setNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        call.setNumber("6912345678");

        CallUtils.createCallLog(mActivity, call);

        ShadowContentResolver.InsertStatement insert =
                shadowOf(mActivity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        MatrixCursor cursor = new MatrixCursor(new String[]{"number", "name", "numbertype", "date", "duration",
                "type", "_id"});
        cursor.addRow(new Object[]{values.get("number"), values.get("name"), values.get("numbertype"),
                values.get("date"), values.get("duration"), values.get("type"), 1});
        cursor.moveToFirst();
        Call read = new Call(cursor);
        assertTrue(read.isOutgoing());
        assertTrue(read.isToday());
        assertEquals("6912345678", read.getNumber());
        assertEquals("Maria", read.getDisplayName());
        assertEquals(42, read.getDuration());
    }

    @Test
    public void contactWritesNeedTheContactsPermissions() {
        try {
            ContactsUtils.updateContactFavouriteStatus(mActivity, "7", true);
            fail("no contacts permission, no write");
        } catch (DialerPermissionExceptionGroup e) {
            assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                    e.getMissingPermissions());
        }
        assertTrue(shadowOf(mActivity.getContentResolver()).getUpdateStatements().isEmpty());

        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS);
        ContactsUtils.updateContactFavouriteStatus(mActivity, "7", true);
        ShadowContentResolver.UpdateStatement update =
                shadowOf(mActivity.getContentResolver()).getUpdateStatements().get(0);
        assertEquals(1, (int) update.getContentValues().getAsInteger(ContactsContract.Contacts.STARRED));
        assertArrayEquals(new String[]{"7"}, update.getSelectionArgs());
    }
}
