package com.torvidor.freedialer.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.DialerActivity;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StandIns;

/** A "payment" push that carries credits closes the open call screen. */
@RunWith(RobolectricTestRunner.class)
public class FreeDialerGcmServiceTest {

    private Application mApp;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        PreferencesManager preferences = PreferencesManager.getInstance(mApp);
        preferences.setAuthToken(StandIns.start().account.register(preferences.getUserDeviceId(), "00306900000001"));
        TestSupport.bindRequestsService(mApp);
    }

    @Test
    public void paymentPushWithCreditsClosesTheCallScreen() {
        DialerActivity activity = openCallScreen();

        // create and startCommand run the service's handling of the intent; idling lets the posted
        // work finish the activity.
        Robolectric.buildService(FreeDialerGcmService.class, push("payment", "100")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void creditsWithoutTypeAreHandledWithThePreviousPaymentType() {
        DialerActivity activity = openCallScreen();
        // One controller serves both pushes, so the type remembered from the first is still there
        // for the second.
        ServiceController<FreeDialerGcmService> gcm = Robolectric.buildService(FreeDialerGcmService.class).create();

        gcm.withIntent(push("payment", null)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A payment push without credits leaves the screen open.
        assertFalse(activity.isFinishing());

        // This push has credits but no type; it finishes the screen only if the service kept
        // payment from the first push.
        gcm.withIntent(push(null, "20")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private DialerActivity openCallScreen() {
        Contact contact = new Contact();
        contact.setId("-1");
        contact.setDisplayName("Eleni");
        contact.setPhoneNumberInfo(new PhoneNumber("00306912345678", Phone.TYPE_MOBILE, "30", "GR", "mobile"));
        Intent dial = new Intent(mApp, DialerActivity.class)
                .putExtra(DialerActivity.EXTRA_CONTACT, contact)
                .putExtra(DialerActivity.EXTRA_CALL_RATE, 10);
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class, dial).setup().get();
        // The screen must be open before any push, or the later isFinishing check would prove
        // nothing.
        assertFalse(activity.isFinishing());
        return activity;
    }

    /** A message as Play services would deliver it: the sender in "from", the data as extras. */
    private Intent push(String type, String credits) {
        Intent intent = new Intent(mApp, FreeDialerGcmService.class).putExtra("from", "1234567890");
        // A null argument leaves the extra out entirely rather than storing null, which is how the
        // typeless and creditless pushes are formed.
        if (type != null) {
            intent.putExtra("type", type);
        }
        if (credits != null) {
            intent.putExtra("credits", credits);
        }
        return intent;
    }
}
