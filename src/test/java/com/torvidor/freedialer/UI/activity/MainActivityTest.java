package com.torvidor.freedialer.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.StandIns;

/** Issues 4 and 8: the main screen's dialpad calls, its credits and the transaction history. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine};

    private static final String DEVICE = "main-test-device";

    @BeforeClass
    public static void servers() {
        StandIns.start();
    }

    @Test
    public void dialpadCallWithEnoughCreditsOpensTheCallScreenAtTheServersRate() {
        registeredUser(100);
        MainActivity activity = startMainScreen("100 credits");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.fragment_main_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        dial(activity, "6912345678");
        assertEquals("6912345678", text(activity, R.id.fragment_main_number_edit_text));
        activity.findViewById(R.id.fragment_main_dial_btn).performClick();

        TestSupport.idleMainLooperUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(10, call.getIntExtra("extraCallRate", -1));
        Contact contact = call.getParcelableExtra("extraContact");
        assertEquals("00306912345678", contact.getSelectedPhoneNumberInfo().getFormattedNumber());
    }

    @Test
    public void dialpadCallWithTooFewCreditsShowsTheNotEnoughCreditsDialog() {
        registeredUser(5);
        MainActivity activity = startMainScreen("5 credits");

        dial(activity, "6912345678");
        activity.findViewById(R.id.fragment_main_dial_btn).performClick();

        TestSupport.idleMainLooperUntil(() ->
                activity.getSupportFragmentManager().findFragmentByTag("NotEnoughCreditsDialogFragment") != null, 5000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void historyListsSuccessfulTransactionsNewestFirst() throws InterruptedException {
        registeredUser(100);
        // Registration gave the first event; the server dates events to the second.
        Thread.sleep(1100);
        StandIns.start().account.addCredits(DEVICE, 500, "payment", "failed");
        StandIns.start().account.addCredits(DEVICE, 120, "payment", "success");
        MainActivity activity = startMainScreen("220 credits");

        shadowOf(activity).clickMenuItem(R.id.activity_main_menu_history);
        TestSupport.idleMainLooperUntil(() -> activity.findViewById(R.id.trasaction_history_listview) != null
                && ((ListView) activity.findViewById(R.id.trasaction_history_listview)).getAdapter().getCount() == 2, 5000);
        ListView list = (ListView) activity.findViewById(R.id.trasaction_history_listview);
        assertEquals(format(activity, R.string.fragment_transaction_credits_from_purchase, 120), rowText(list, 0));
        assertEquals(format(activity, R.string.activity_transaction_credits_from_registration, 50), rowText(list, 1));
    }

    /** A fresh app whose user registered (50 credits bonus event) and now holds the given credits. */
    private static void registeredUser(int credits) {
        TestSupport.resetSingletons();
        StandIns.start().resetAll();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        preferences.setUserDeviceId(DEVICE);
        preferences.setAuthToken(StandIns.start().account.register(DEVICE, "00306900000001"));
        StandIns.start().account.setCredits(DEVICE, credits);
        preferences.setUserMsisdn("00306900000001");
        preferences.setUserCoutryCode("GR");
        preferences.setUserInternationalCallingCode("+30");
        preferences.setUserRegistered(true);
        TestSupport.bindRequestsService(app);
        Robolectric.setupContentProvider(EmptyPhoneProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(EmptyPhoneProvider.class, "call_log");
    }

    private static MainActivity startMainScreen(String credits) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView shown = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_main_credits_text);
        TestSupport.idleMainLooperUntil(() -> shown.getText().toString().equals(credits), 5000);
        return activity;
    }

    /** Opens the dialpad and presses the keys of the number. */
    private static void dial(MainActivity activity, String number) {
        activity.findViewById(R.id.fragment_main_floating_dialpad).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_main_dialpad_container).getVisibility());
        for (char digit : number.toCharArray()) {
            View key = activity.findViewById(KEYS[digit - '0']);
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.transaction_description_text)).getText().toString();
    }

    private static String format(MainActivity activity, int resource, int credits) {
        return Html.fromHtml(String.format(activity.getString(resource), credits)).toString();
    }

    /** The phone's contacts and call log, both empty (the store's test uses it too). */
    public static class EmptyPhoneProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
