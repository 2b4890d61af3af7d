/*
 * Drives the store screen inside MainActivity under Robolectric. openStore waits for the account's
 * credits and the shop's three products, opens the store from the menu and checks row 1. Each test
 * then taps that row through buy and reads the outcome from a toast and the action bar's credits
 * text. InAppBillingService.payNextPurchase decides whether the next purchase is paid; without it
 * the purchase ends unpaid.
 */
package com.torvidor.freedialer.store.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.MainActivity;
import com.torvidor.freedialer.UI.fragment.ContactsTestProvider;
import com.torvidor.freedialer.application.FreeDialerApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Buying credits in the store, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    private MainActivity mActivity;
    /**
     * The store's product list, set by openStore and used by buy and rowText.
     */
    private ListView mProducts;

    /** A registered user with 100 credits opens the store, which lists the shop's products. */
    @Before
    public void openStore() {
        ContactsTestProvider.setUp();

        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions must hold before the menu is used, because the three-row count asserted
        // below needs all three products loaded.
        TestSupport.idleMainLooperUntil(() -> credits().equals("100 credits")
                && FreeDialerApplication.getInstance().getProducts().size() == 3, 10000);
        shadowOf(mActivity).clickMenuItem(R.id.activity_main_menu_store);
        shadowOf(Looper.getMainLooper()).idle();
        mProducts = (ListView) mActivity.findViewById(R.id.fragment_store_listview);
        // Row 1 is the product the tests buy, so its credits and price are pinned here.
        assertEquals(3, mProducts.getAdapter().getCount());
        assertEquals("500 credits", rowText(1, R.id.row_store_product_credits));
        assertEquals("€3.99", rowText(1, R.id.row_store_product_price));
    }

    @Test
    public void purchaseGooglePlayDoesNotPayEndsUnpaid() {
        buy(1);
        assertEquals(mActivity.getString(R.string.store_purchase_unpaid), ShadowToast.getTextOfLatestToast());
        assertEquals("100 credits", credits());
    }

    @Test
    public void paidPurchaseAddsTheCreditsAndTheScreenShowsThem() {
        InAppBillingService.payNextPurchase();
        buy(1);
        // Row 1 holds 500 credits, so a paid purchase takes the starting 100 to 600. The wait
        // fails if the label never reaches that text.
        TestSupport.idleMainLooperUntil(() -> credits().equals("600 credits"), 10000);
    }

    private void buy(int position) {
        // getView with a null convertView inflates a fresh row. performItemClick hands that row,
        // its position and its id to the list's item click listener, and idling the main looper
        // then runs whatever the click posted.
        View row = mProducts.getAdapter().getView(position, null, mProducts);
        mProducts.performItemClick(row, position, mProducts.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(int position, int id) {
        // Builds a new row view for the position on each call and reads one of its text fields.
        return ((TextView) mProducts.getAdapter().getView(position, null, mProducts).findViewById(id)).getText().toString();
    }

    private String credits() {
        // Reads the credits label in the action bar's custom view, the text that openStore and
        // both tests compare against.
        return ((TextView) mActivity.getSupportActionBar().getCustomView()
                .findViewById(R.id.actionbar_main_credits_text)).getText().toString();
    }
}
