/*
 * Calls CallUtils.startCallActivity with one Greek mobile contact and inspects the activity it
 * starts, if any. Each test resets singletons and the stored call rate, then sets the caller
 * handler, the rate through FreeDialerApplication and the credits through PreferencesManager.
 * startCallActivity reads these to choose between the phone's dialer, DialerActivity and throwing
 * NotEnoughCreditsException.
 */
package com.torvidor.freedialer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.DialerActivity;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.data.enums.CallHandler;
import com.torvidor.freedialer.utils.exception.NotEnoughCreditsException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call branches of CallUtils that the screens' tests don't take: the native handler, the
 * credits check and an unknown rate.
 */
@RunWith(RobolectricTestRunner.class)
public class CallUtilsTest {

    /**
     * Already in the 00 plus calling code form, matching the "30" calling code given to the
     * contact's PhoneNumber.
     */
    private static final String NUMBER = "00306912345678";

    private Activity mActivity;
    private PreferencesManager mPreferences;
    private Contact mContact;

    @Before
    public void setUp() {
        // The reset comes before the activity is built and PreferencesManager.getInstance is
        // called, so both are obtained after it.
        TestSupport.resetSingletons();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mPreferences = PreferencesManager.getInstance(mActivity);
        // Cleared here so that only the rate each test sets itself is in effect.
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
        // Passes for an implicit intent or for one aimed at any class other than DialerActivity.
        // Only an explicit DialerActivity target fails it.
        assertFalse(started.getComponent() != null
                && started.getComponent().getClassName().equals(DialerActivity.class.getName()));
    }

    @Test
    public void knownRateNeedsCreditsForOneUnit() throws Exception {
        FreeDialerApplication.getInstance().setCallRate(10);
        // One credit short of the rate of 10.
        mPreferences.setUserCredits(9);
        try {
            CallUtils.startCallActivity(mActivity, mContact);
            fail("9 credits at rate 10 must not start a call");
        } catch (NotEnoughCreditsException expected) {
            // The exception must come before any activity is started, so the shadow's queue of
            // started intents stays empty.
            assertNull(shadowOf(mActivity).getNextStartedActivity());
        }
    }

    @Test
    public void askingANumbersRateForgetsTheRateOfTheNumberBefore() throws Exception {
        FreeDialerApplication.getInstance().setCallRate(5);
        // Asking for the same number's rate is what makes the rate of 5 set above be forgotten, as
        // the assertions below show.
        TestSupport.bindRequestsService(RuntimeEnvironment.getApplication()).getRateRequest(NUMBER);

        // Before its own rate arrives, the number is priced by the call screen from the status.
        CallUtils.startCallActivity(mActivity, mContact);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_CALL, started.getAction());
        // With no EXTRA_CALL_RATE, DialerActivity gets no rate of its own and prices the number
        // from the status instead.
        assertFalse(started.hasExtra(DialerActivity.EXTRA_CALL_RATE));
    }
}
