/*
 * Exercises the main screen against the account server started by StandIns. registeredUser
 * prepares the app and sets the server balance. startMainScreen waits until the action bar shows
 * that balance, and dial types a number on the dialpad. Tests then press the dial button or open
 * the history menu and wait on the main looper for the asynchronous results. DialerActivityTest
 * also uses dial to reach the call screen.
 */
package com.torvidor.freedialer.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.fragment.ContactsTestProvider;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.StandIns;

/** The main screen's dialpad calls, its credits and the transaction history. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Key view ids indexed by digit value, so KEYS[6] is the six key; dial finds a key with digit
     * - '0'.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine};

    /**
     * The pager has three pages and opens on the middle one (index 1). Pressing dial on an empty
     * dialpad must start nothing: once the one call-screen intent is taken, idling again finds no
     * second one.
     */
    @Test
    public void dialpadCallWithEnoughCreditsOpensTheCallScreenAtTheServersRate() {
        registeredUser(100);
        MainActivity activity = startMainScreen("100 credits");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.fragment_main_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // An empty dialpad has no number to price: nothing is called.
        dial(activity, "");
        activity.findViewById(R.id.fragment_main_dial_btn).performClick();
        dial(activity, "6912345678");
        assertEquals("6912345678", text(activity, R.id.fragment_main_number_edit_text));
        activity.findViewById(R.id.fragment_main_dial_btn).performClick();

        TestSupport.idleMainLooperUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
        // Rate 10 is the server's price for this Greek mobile number, and the contact carries the
        // number in its 0030 form.
        assertEquals(10, call.getIntExtra(DialerActivity.EXTRA_CALL_RATE, -1));
        Contact contact = call.getParcelableExtra(DialerActivity.EXTRA_CONTACT);
        assertEquals("00306912345678", contact.getSelectedPhoneNumberInfo().getFormattedNumber());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * 5 credits are below the 10-a-minute rate, so a dialog fragment is shown and no call screen
     * is started.
     */
    @Test
    public void dialpadCallWithTooFewCreditsShowsTheNotEnoughCreditsDialog() {
        registeredUser(5);
        MainActivity activity = startMainScreen("5 credits");

        dial(activity, "6912345678");
        activity.findViewById(R.id.fragment_main_dial_btn).performClick();

        TestSupport.idleMainLooperUntil(() ->
                activity.getSupportFragmentManager().findFragmentByTag("NotEnoughCreditsDialogFragment") != null, 10000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Of the two payments only the successful 120 counts. The balance becomes 100 + 120 = 220, and
     * the list shows that purchase above the 50-credit registration event, 2 rows in all.
     */
    @Test
    public void historyListsSuccessfulTransactionsNewestFirst() throws InterruptedException {
        String device = registeredUser(100);
        // Registration gave the first event; the server dates events to the second.
        Thread.sleep(1100);
        // A failed payment must be left out of both the balance and the history.
        StandIns.start().account.addCredits(device, 500, "payment", "failed");
        StandIns.start().account.addCredits(device, 120, "payment", "success");
        MainActivity activity = startMainScreen("220 credits");

        shadowOf(activity).clickMenuItem(R.id.activity_main_menu_history);
        TestSupport.idleMainLooperUntil(() -> activity.findViewById(R.id.trasaction_history_listview) != null
                && ((ListView) activity.findViewById(R.id.trasaction_history_listview)).getAdapter().getCount() == 2, 10000);
        ListView list = (ListView) activity.findViewById(R.id.trasaction_history_listview);
        assertEquals(format(activity, R.string.fragment_transaction_credits_from_purchase, 120), rowText(list, 0));
        assertEquals(format(activity, R.string.activity_transaction_credits_from_registration, 50), rowText(list, 1));
    }

    /** A fresh app whose user registered (50 credits bonus event) and now holds the given credits. */
    private static String registeredUser(int credits) {
        // Resets shared state and registers the user with 100 credits; the server balance is then
        // overwritten with the given amount.
        ContactsTestProvider.setUp();
        PreferencesManager preferences = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        StandIns.start().account.setCredits(preferences.getUserDeviceId(), credits);
        // The app's country is set to GR, matching the +30 calling code set by
        // ContactsTestProvider.setUp.
        preferences.setUserCoutryCode("GR");
        return preferences.getUserDeviceId();
    }

    private static MainActivity startMainScreen(String credits) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the action bar's credits text equals the expected string, e.g. "5 credits";
        // any balance other than the local 100 can only have come from the server.
        TextView shown = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_main_credits_text);
        TestSupport.idleMainLooperUntil(() -> shown.getText().toString().equals(credits), 10000);
        return activity;
    }

    /** Opens the dialpad and presses the keys of the number. */
    static void dial(MainActivity activity, String number) {
        // The floating button opens the dialpad, and one second of virtual time passes before the
        // container is checked as visible.
        activity.findViewById(R.id.fragment_main_floating_dialpad).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_main_dialpad_container).getVisibility());
        // Only digit characters work: any other character gives an index outside KEYS and throws.
        for (char digit : number.toCharArray()) {
            View key = activity.findViewById(KEYS[digit - '0']);
            // Each key gets a touch down and then a touch up, like a finger press, rather than
            // performClick.
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // Idling runs whatever the key presses posted before the caller reads the number.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading laid-out children, so rows
        // off screen can be read too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.transaction_description_text)).getText().toString();
    }

    private static String format(MainActivity activity, int resource, int credits) {
        // Fills the resource with the credits, then strips the HTML markup, so the result matches
        // the plain text the row shows.
        return Html.fromHtml(String.format(activity.getString(resource), credits)).toString();
    }
}
