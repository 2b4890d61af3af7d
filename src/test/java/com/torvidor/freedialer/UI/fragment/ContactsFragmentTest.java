package com.torvidor.freedialer.UI.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.ContactDetailActivity;
import com.torvidor.freedialer.UI.activity.MainActivity;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.view.SlidingTabLayout;
import com.torvidor.freedialer.view.SlidingTabStrip;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    @BeforeClass
    public static void servers() {
        StandIns.start();
    }

    @Test
    public void contactsTabListsContactsWithNumbersFiltersOnSearchAndOpensDetails() {
        ContactsTestProvider provider = ContactsTestProvider.setUp();
        provider.addContact("Zoe Adams", false, "6912345678", Phone.TYPE_MOBILE);
        provider.addContact("Bob Brown", false, "+30 699 876 5432", Phone.TYPE_HOME);
        provider.addContact("Émile Zola", false, "2101234567", Phone.TYPE_WORK);
        provider.addContact("No Number", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SlidingTabStrip tabs = (SlidingTabStrip) ((SlidingTabLayout) activity.findViewById(R.id.fragment_main_tabs)).getChildAt(0);
        View contactsTab = tabs.getChildAt(2);
        assertEquals("Contacts", ((TextView) contactsTab.findViewById(R.id.tab_label_text)).getText().toString());
        contactsTab.performClick();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        final List<String> all = Arrays.asList("Bob Brown", "Zoe Adams", "Émile Zola");
        TestSupport.idleMainLooperUntil(() -> shownNames(list).equals(all), 5000);
        assertEquals("BB", ((TextView) list.getChildAt(0).findViewById(R.id.row_contact_list_item_initials)).getText().toString());

        EditText search = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_main_search_edit_text);
        search.setText("emile");
        TestSupport.idleMainLooperUntil(() -> shownNames(list).equals(Arrays.asList("Émile Zola")), 5000);

        list.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), details.getComponent().getClassName());
        Contact contact = details.getParcelableExtra(ContactDetailActivity.CONTACT_EXTRA);
        assertEquals("lookup-Émile Zola", contact.getLookUpKey());
        assertEquals("00302101234567", contact.getPhoneNumberList().get(0).getFormattedNumber());
    }

    private static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.row_contact_list_item_name)).getText().toString());
        }
        return names;
    }
}
