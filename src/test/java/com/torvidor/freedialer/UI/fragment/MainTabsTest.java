/*
 * Covers the main screen's tab pages for favourites, contacts and recent calls, with data put in
 * through ContactsTestProvider before MainActivity is built. A tab is opened by clicking a child
 * of the SlidingTabLayout's first child (index 0 for favourites, 2 for contacts). Results that
 * load asynchronously are awaited on the main looper. openRecentCalls fills the call log with one
 * fixed set of calls relative to today, then finds the recent-calls ListView among the pager's
 * children and waits for its 4 rows; both recent-call tests build on it.
 */
package com.torvidor.freedialer.UI.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.ContactDetailActivity;
import com.torvidor.freedialer.UI.activity.DialerActivity;
import com.torvidor.freedialer.UI.activity.MainActivity;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.enums.CallHandler;
import com.torvidor.freedialer.utils.ContactsUtils;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.view.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;


/** The main screen's tabs: contacts, favourites and recent calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainTabsTest {

    /**
     * Ann's number; UNSAVED is saved only in the favourites test, as a non-starred contact.
     */
    private static final String ANN = "6912345678";
    private static final String UNSAVED = "6998765432";

    /**
     * The expected order Bob, Zoe, Émile matches binary ordering, where É comes after Z. "No
     * Number" has no phone rows and is not listed. Searching "emile" must find "Émile". The detail
     * intent's first number carries the +30 calling code as the 0030 prefix: 2101234567 becomes
     * 00302101234567.
     */
    @Test
    public void contactsTabListsContactsWithNumbersFiltersOnSearchAndOpensDetails() {
        ContactsTestProvider provider = ContactsTestProvider.setUp();
        provider.addContact("Zoe Adams", false, ANN, Phone.TYPE_MOBILE);
        provider.addContact("Bob Brown", false, "+30 699 876 5432", Phone.TYPE_HOME);
        provider.addContact("Émile Zola", false, "2101234567", Phone.TYPE_WORK);
        provider.addContact("No Number", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab strip is the layout's first child, and its third tab is Contacts.
        View tab = ((ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.fragment_main_tabs)).getChildAt(0)).getChildAt(2);
        assertEquals("Contacts", text(tab, R.id.tab_label_text));
        tab.performClick();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TestSupport.idleMainLooperUntil(() -> names(list).equals(Arrays.asList("Bob Brown", "Zoe Adams", "Émile Zola")), 10000);
        // Initials are the first letters of the two name parts: Bob Brown gives BB.
        assertEquals("BB", text(list.getChildAt(0), R.id.row_contact_list_item_initials));
        ((EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_main_search_edit_text)).setText("emile");
        TestSupport.idleMainLooperUntil(() -> names(list).equals(Arrays.asList("Émile Zola")), 10000);

        list.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), details.getComponent().getClassName());
        Contact contact = details.getParcelableExtra(ContactDetailActivity.CONTACT_EXTRA);
        assertEquals("lookup-Émile Zola", contact.getLookUpKey());
        assertEquals("00302101234567", contact.getPhoneNumberList().get(0).getFormattedNumber());
    }

    @Test
    public void dialpadShowsTheNameOfASavedNumberAndOffersToSaveAnUnknownOne() {
        ContactsTestProvider.setUp().addContact("Zoe Adams", false, ANN, Phone.TYPE_MOBILE);
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setUserCoutryCode("GR");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fragment_main_floating_dialpad).performClick();
        EditText digits = (EditText) activity.findViewById(R.id.fragment_main_number_edit_text);
        TextView name = (TextView) activity.findViewById(R.id.fragment_main_number_recipient_name);

        // Ann's saved number is matched through phone_lookup, and her name is shown.
        digits.setText(ANN);
        TestSupport.idleMainLooperUntil(() -> name.getText().toString().equals("Zoe Adams"), 10000);
        // An unsaved number must clear the name and show the add-contact button instead.
        digits.setText(UNSAVED);
        TestSupport.idleMainLooperUntil(() -> activity.findViewById(R.id.fragment_main_add_contact_btn).getVisibility() == View.VISIBLE, 10000);
        assertEquals("", name.getText().toString());
    }

    @Test
    public void favouriteCallsItsDefaultNumberDirectlyOrThroughTheHandlerDialogWithTheRate() {
        ContactsTestProvider provider = ContactsTestProvider.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Ann is starred with two numbers; Bob is not starred, so the grid holds only Ann.
        long ann = provider.addContact("Ann Lee", true, "2101234567", Phone.TYPE_HOME, ANN, Phone.TYPE_MOBILE);
        provider.addContact("Bob Brown", false, UNSAVED, Phone.TYPE_MOBILE);
        // Makes ANN her default number, so calls go to it and not to the home number listed first.
        ContactsUtils.updateContactPrimaryNumber(app, String.valueOf(ann), ANN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.fragment_main_tabs)).getChildAt(0)).getChildAt(0).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.fragment_speeddial_gridview);
        TestSupport.idleMainLooperUntil(() -> grid.getChildCount() == 1, 10000);
        assertEquals("Ann Lee", text(grid.getChildAt(0), R.id.row_favourite_contact_name));

        // This app is the default caller: the call screen opens at once for the default number.
        PreferencesManager.getInstance(app).setFreedialerDefaultCaller(true);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), direct.getComponent().getClassName());
        // The default number in its 0030 form: 6912345678 becomes 00306912345678.
        assertEquals("tel:00306912345678", direct.getDataString());

        // Otherwise the handler dialog shows the number's rate, and picking this app places the call,
        // even after the phone's dialer was picked once.
        PreferencesManager.getInstance(app).setFreedialerDefaultCaller(false);
        PreferencesManager.getInstance(app).setSelectedDefaultCaller(CallHandler.NATIVE);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CallHandlerSelectionDialogFragment")).getDialog();
        String rate = activity.getString(R.string.call_handler_dialog_rate, 10);
        // The rate reaches the dialog asynchronously, so the message is polled until it ends with
        // the rate text filled with 10.
        TestSupport.idleMainLooperUntil(() -> text(dialog.getWindow().getDecorView(), android.R.id.message).endsWith(rate), 10000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(10, call.getIntExtra(DialerActivity.EXTRA_CALL_RATE, 0));
        assertEquals("00306912345678", ((Contact) call.getParcelableExtra(DialerActivity.EXTRA_CONTACT)).getSelectedPhoneNumber());
    }

    /**
     * Ann's four calls today form one row showing the three newest icons (incoming, missed and
     * outgoing, from 13, 12 and 11 minutes after the day start) plus a "(4)" count, although one
     * call was logged as "+30 691 234 5678". The unsaved call shares the TODAY header, so its own
     * header is hidden. The private call falls under YESTERDAY, and Ann's call from three days ago
     * is a separate OLDER row.
     */
    @Test
    public void recentCallsAreGroupedPerNumberAndDayUnderTimePeriodHeaders() {
        ListView list = openRecentCalls();
        assertRow(list.getChildAt(0), "TODAY", "Ann Lee", "Mobile", R.drawable.ic_incoming, R.drawable.ic_missed, R.drawable.ic_outgoing);
        assertEquals("(4)", ((TextView) icons(list.getChildAt(0)).getChildAt(3)).getText().toString());
        assertRow(list.getChildAt(1), null, UNSAVED, "", R.drawable.ic_outgoing);
        assertRow(list.getChildAt(2), "YESTERDAY", list.getContext().getString(R.string.caller_unknown), "", R.drawable.ic_missed);
        assertRow(list.getChildAt(3), "OLDER", "Ann Lee", "Mobile", R.drawable.ic_outgoing);
    }

    /**
     * With this app as default caller, a saved number's row calls at once; otherwise an unsaved
     * number's row opens the handler dialog. The private row gives a toast. The info area opens
     * details for a saved contact, and an insert-or-edit intent carrying the number for an unsaved
     * one.
     */
    @Test
    public void recentCallClicksCallSavedOrUnsavedNumbersAndInfoOpensContactOrOffersToSave() {
        ListView list = openRecentCalls();
        MainActivity activity = (MainActivity) list.getContext();
        PreferencesManager preferences = PreferencesManager.getInstance(activity);
        preferences.setFreedialerDefaultCaller(true);
        list.getChildAt(0).findViewById(R.id.row_recent_call_container).performClick();
        assertEquals("tel:00306912345678", shadowOf(activity).getNextStartedActivity().getDataString());

        preferences.setFreedialerDefaultCaller(false);
        list.getChildAt(1).findViewById(R.id.row_recent_call_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CallHandlerSelectionDialogFragment"));

        list.getChildAt(2).findViewById(R.id.row_recent_call_container).performClick();
        assertEquals(activity.getString(R.string.recent_calls_private_number), ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.row_recent_call_info_layout).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("lookup-Ann Lee", ((Contact) details.getParcelableExtra(ContactDetailActivity.CONTACT_EXTRA)).getLookUpKey());

        list.getChildAt(1).findViewById(R.id.row_recent_call_info_layout).performClick();
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, save.getAction());
        assertEquals(UNSAVED, save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /**
     * Ann (saved) 4 calls today, one logged in international form, and 1 three days ago, an unsaved
     * number today, a private one yesterday.
     */
    private static ListView openRecentCalls() {
        ContactsTestProvider.setUp().addContact("Ann Lee", false, ANN, Phone.TYPE_MOBILE);
        // Only HOUR_OF_DAY is reset, so the day start keeps the current minute, second and
        // millisecond.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        long today = day.getTimeInMillis();
        long minute = 60000L;
        ContactsTestProvider.addCall(ANN, "Ann Lee", today - 3 * 24 * 60 * minute, CallLog.Calls.OUTGOING_TYPE);
        // 60 minutes before the day start falls on yesterday.
        ContactsTestProvider.addCall("-1", null, today - 60 * minute, CallLog.Calls.MISSED_TYPE);
        ContactsTestProvider.addCall(UNSAVED, null, today + 5 * minute, CallLog.Calls.OUTGOING_TYPE);
        int[] types = {CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.INCOMING_TYPE};
        for (int i = 0; i < types.length; i++) {
            // The first of Ann's four calls uses the spaced international form, so grouping must
            // treat it as the same number as ANN.
            ContactsTestProvider.addCall(i == 0 ? "+30 691 234 5678" : ANN, "Ann Lee", today + (10 + i) * minute, types[i]);
        }
        ViewGroup pager = (ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.fragment_main_viewpager);
        ListView[] list = new ListView[1];
        TestSupport.idleMainLooperUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof ListView) {
                    list[0] = (ListView) pager.getChildAt(i);
                }
            }
            // Waits until the recent-calls ListView is found among the pager's children and has
            // all 4 rows laid out.
            return list[0] != null && list[0].getChildCount() == 4;
        }, 10000);
        return list[0];
    }

    private static void assertRow(View row, String header, String name, String type, int... iconResIds) {
        assertEquals(header == null ? "" : header, text(row, R.id.row_recent_call_header));
        assertEquals(header == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.row_recent_call_header).getVisibility());
        assertEquals(name, text(row, R.id.row_recent_call_name_txt));
        assertEquals(type, text(row, R.id.row_recent_call_type_txt));
        for (int i = 0; i < iconResIds.length; i++) {
            assertEquals(iconResIds[i], shadowOf(((ImageView) icons(row).getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        // A row with three icons has one extra child, the count text, so 3 icons give 4 children.
        assertEquals(iconResIds.length + (iconResIds.length == 3 ? 1 : 0), icons(row).getChildCount());
    }

    private static ViewGroup icons(View row) {
        return (ViewGroup) row.findViewById(R.id.row_recent_calls_icons_layout);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the rows currently laid out in the RecyclerView.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.row_contact_list_item_name));
        }
        return names;
    }
}
