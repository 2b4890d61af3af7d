package com.torvidor.freedialer.registration.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.MainActivity;
import com.torvidor.freedialer.utils.FreeDialerUtils;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import raltetia.minimob.com.util.RalteTiaConfig;
import stubs.server.AccountServer;
import stubs.server.StandIns;

/** Registration by flash call or SMS code against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private static final String DEVICE = "registration-test-device";

    private Application mApp;
    private AccountServer mAccount;
    private ActivityController<RegistrationActivity> mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Granted up front so no permission request interrupts the registration flow.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO);
        // The phone's id, which the app stores as its device id when it starts.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE);
        TestSupport.resetSingletons();
        // Kept so tests can pre-register devices, read the SMS codes sent and inspect request
        // bodies the server received.
        mAccount = StandIns.start().account;
        TestSupport.bindRequestsService(mApp);
    }

    @Test
    public void flashCallRegistersTheNumberAndOpensTheMainScreen() {
        // A Bangladeshi SIM: its calling code is one of those the country list long lacked.
        RegistrationActivity activity = startRegistration("bd");

        // Too short to pass the number check: a toast appears and no confirmation dialog is
        // opened.
        enterNumber(activity, "12");
        assertEquals(mApp.getString(R.string.dialog_invalid_phone_number_entered_alert), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PhoneConfirmationDialogFragment"));

        // With the bd SIM, the local 01712345678 gets +880 in place of its leading zero, giving
        // +8801712345678 in the dialog and on the next screen.
        enterNumber(activity, "01712345678");
        AlertDialog confirmation = dialog(activity, "PhoneConfirmationDialogFragment");
        assertTrue(((TextView) confirmation.findViewById(android.R.id.message)).getText().toString().contains("+8801712345678"));
        press(confirmation, DialogInterface.BUTTON_POSITIVE);
        waitForScreen(activity, "RegistrationFlashCallFragmentSecond");
        assertEquals("+8801712345678", ((TextView) activity.findViewById(R.id.user_msisdn_txt)).getText().toString());

        // The flash call verifies the number; authentication follows 3 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForScreen(activity, "RegistrationSuccessFragment");
        // Reaching the success screen starts nothing; only the click on its image opens
        // MainActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.registration_success_img).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PreferencesManager preferences = PreferencesManager.getInstance(mApp);
        // The stored msisdn uses 00 instead of +, so +8801712345678 is kept as 008801712345678.
        assertEquals("008801712345678", preferences.getUserMsisdn());
        assertEquals("BD", preferences.getUserCountryCode());
        assertEquals("+880", preferences.getUserInternationalCallingCode());
        // A local number dialled afterwards is called in the user's country.
        assertEquals("008801812345678", FreeDialerUtils.insertCountryCodeToPhoneNumber(mApp, "01812345678"));
        assertTrue(preferences.isUserRegistered());
        // The stored token is one the server issued to this device, and the same token is passed
        // to RalteTiaConfig.
        assertEquals(DEVICE, mAccount.deviceForToken(preferences.getAuthToken()));
        assertEquals(preferences.getAuthToken(), RalteTiaConfig.getInstance(mApp).getAuthToken());
    }

    @Test
    public void failedFlashCallLeadsToSmsCodeAndWrongCodeToRetry() {
        RegistrationActivity activity = startRegistration("de");
        // 17 digits in international form: the flash call check refuses it.
        enterNumber(activity, "301234567890123");
        press(dialog(activity, "PhoneConfirmationDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        // Accepting the failure dialog switches verification from flash call to SMS code.
        press(dialog(activity, "PhoneConfirmationFailureDialog"), DialogInterface.BUTTON_POSITIVE);
        waitForScreen(activity, "RegistrationSMSFragment");

        TestSupport.idleMainLooperUntil(() -> mAccount.smsCode(DEVICE) != null, 10000);
        // Chooses whichever of two codes differs from the real one, so the check is sure to fail.
        String wrongCode = mAccount.smsCode(DEVICE).equals("0000") ? "1111" : "0000";
        // The user closed the keyboard before sending: the failure screen keeps it closed.
        InputMethodManager keyboard = mApp.getSystemService(InputMethodManager.class);
        keyboard.hideSoftInputFromWindow(activity.findViewById(R.id.registration_sms_code_editTxt).getWindowToken(), 0);
        enterCode(activity, wrongCode);
        waitForScreen(activity, "RegistrationFailedFragment");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // The failure screen's phone field hint still carries the +49 calling code taken from the
        // de SIM.
        assertTrue(((TextView) activity.findViewById(R.id.registration_failed_phone_txt)).getHint().toString().startsWith("+49"));

        // Forget the first code, so the one sent after the retry can be told apart.
        mAccount.reset();
        activity.findViewById(R.id.registration_failed_retry_btn).performClick();
        waitForScreen(activity, "RegistrationSMSFragment");
        TestSupport.idleMainLooperUntil(() -> mAccount.smsCode(DEVICE) != null, 10000);
        enterCode(activity, mAccount.smsCode(DEVICE));
        waitForScreen(activity, "RegistrationSuccessFragment");

        PreferencesManager preferences = PreferencesManager.getInstance(mApp);
        assertTrue(preferences.isUserRegistered());
        // The German number, stored as 0049 followed by 301234567890123.
        assertEquals("0049301234567890123", preferences.getUserMsisdn());
        assertEquals(DEVICE, mAccount.deviceForToken(preferences.getAuthToken()));
    }

    @Test
    public void simReadAtConfirmationGivesItsCallingCodeAndAFailureWhileAwayShowsOnReturn() {
        // No SIM when the number screen opened: the country comes from the SIM at confirmation.
        RegistrationActivity activity = startRegistration("");
        // Set only after the number screen opened, so de can come only from a later read of the
        // SIM.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        enterNumber(activity, "301234567890123");
        dialog(activity, "PhoneConfirmationDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the button's answer runs; the flash call check's answer waits.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The calling code is already stored from the SIM read during confirmation.
        assertEquals("+49", PreferencesManager.getInstance(mApp).getUserInternationalCallingCode());

        // The user leaves before the flash call check answers, then comes back.
        activity.getSupportFragmentManager().executePendingTransactions();
        mController.pause().saveInstanceState(new Bundle()).stop();
        // Idling while stopped delivers the flash call check's answer while the activity is in the
        // background.
        shadowOf(Looper.getMainLooper()).idle();
        mController.restart().resume();
        // The failure dialog is expected to be shown after the activity resumes.
        press(dialog(activity, "PhoneConfirmationFailureDialog"), DialogInterface.BUTTON_POSITIVE);
        waitForScreen(activity, "RegistrationSMSFragment");
    }

    @Test
    public void deviceTheServerKnowsGoesStraightToTheMainScreen() {
        // Registering the device first makes the server accept its authentication, so no number
        // screen is needed.
        mAccount.register(DEVICE, "00306912345678");
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();

        // Authentication answers asynchronously; the activity finishes once it has handed over to
        // MainActivity.
        TestSupport.idleMainLooperUntil(activity::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DEVICE, mAccount.deviceForToken(PreferencesManager.getInstance(mApp).getAuthToken()));
    }

    @Test
    public void tooManySmsRequestsShowTheLimitToast() {
        RegistrationActivity activity = startRegistration("gr");
        // The number screen saved the number the SMS codes go to.
        PreferencesManager.getInstance(mApp).setUserMsisdn("00306912345678");
        String limit = mApp.getString(R.string.toast_registration_limit_reached);

        // One more than the server allows: the last refusal (403) shows the toast.
        for (int i = 0; i <= AccountServer.MAX_SMS_REQUESTS; i++) {
            activity.onRegistrationSMSRequest();
        }
        // Refusals arrive asynchronously, so the test waits until the latest toast shows the limit
        // text.
        TestSupport.idleMainLooperUntil(() -> limit.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Opens the app as a new user: the main screen hands over to registration. */
    private RegistrationActivity startRegistration(String simCountry) {
        // Set before MainActivity starts so the number screen reads this SIM country when it
        // opens.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimCountryIso(simCountry);
        // An unregistered user's main screen finishes and starts registration; that intent is
        // reused to build RegistrationActivity.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        // Stored in mController so a test can later drive pause, stop, restart and resume.
        mController = Robolectric.buildActivity(RegistrationActivity.class, next).setup();
        RegistrationActivity activity = mController.get();
        // The server does not know the device (401): the number screen stays.
        TestSupport.idleMainLooperUntil(() -> mAccount.lastBody("/auth") != null, 10000);
        // Runs the tasks the 401 answer posted before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        waitForScreen(activity, "RegistrationFlashCallFragmentFirst");
        return activity;
    }

    /**
     * Types the number, taps proceed and idles so the validation toast or the confirmation dialog
     * appears.
     */
    private void enterNumber(RegistrationActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.registration_new_code_editText)).setText(number);
        activity.findViewById(R.id.registration_new_proceed_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No idling here; callers wait for the resulting screen with waitForScreen.
     */
    private void enterCode(RegistrationActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.registration_sms_code_editTxt)).setText(code);
        activity.findViewById(R.id.verify_pin_btn).performClick();
    }

    /**
     * Waits for the fragment, then idles once more so its dialog has been created before getDialog
     * is read.
     */
    private static AlertDialog dialog(RegistrationActivity activity, String tag) {
        TestSupport.idleMainLooperUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Idles after the click so the work it posted runs before the caller continues.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tag match alone is not enough, because a fragment can be in the container before it
     * resumes, so isResumed is required too.
     */
    private static void waitForScreen(RegistrationActivity activity, String tag) {
        TestSupport.idleMainLooperUntil(() -> {
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.activity_registration_container);
            return screen != null && tag.equals(screen.getTag()) && screen.isResumed();
        }, 10000);
    }
}
