/*
 * Fills a ListView from the product list held by the application each time the screen resumes, and
 * draws each row itself with its credits and price. A tap runs the Google Play purchase for the
 * product id. A paid result is posted to the shop server with its original JSON and signature, and
 * only a successful server answer reaches the host through StoreListener. onCreateView builds the
 * view, and onActivityCreated attaches the adapter and listener; onActivityCreated runs before
 * onResume, which uses the adapter.
 */
package com.torvidor.freedialer.store.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.server.RequestManager;
import com.torvidor.freedialer.store.data.Product;

import org.json.JSONObject;

/**
 * Lists the credit packs that the store status put in FreeDialerApplication. A tap buys one
 * through Google Play; only a paid purchase is sent to the shop server, after which the host
 * refreshes the user's status.
 */
public class StoreFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Also used as the log tag.
     */
    public static final String FRAGMENT_TAG = "StoreFragment";

    /**
     * Implemented by the host activity: the shop server accepted a purchase.
     */
    public interface StoreListener {
        void onPurchaseCompleted();
    }

    private ListView mListView;

    private ArrayAdapter<Product> mProductsAdapter;

    private StoreListener mStoreListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store, container, false);
        mListView = (ListView) v.findViewById(R.id.fragment_store_listview);
        // The empty-text view shows in place of the list while the adapter holds no products.
        mListView.setEmptyView(v.findViewById(R.id.fragment_store_empty_text));
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement StoreListener, or this cast throws once the activity is
        // created.
        mStoreListener = (StoreListener) getActivity();
        // getView is overridden because a plain ArrayAdapter would show Product.toString(). Rows
        // passed in as convertView are reused, and only their two texts are rewritten.
        mProductsAdapter = new ArrayAdapter<Product>(getActivity(), R.layout.row_store_product) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.row_store_product, parent, false);
                Product product = getItem(position);
                ((TextView) row.findViewById(R.id.row_store_product_credits))
                        .setText(getString(R.string.store_product_credits, product.getCredits()));
                ((TextView) row.findViewById(R.id.row_store_product_price)).setText(product.getPrice());
                return row;
            }
        };
        mListView.setAdapter(mProductsAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is cleared first so that resuming again does not add the same products
        // twice. Products the application loaded in the meantime appear on each resume.
        mProductsAdapter.clear();
        mProductsAdapter.addAll(FreeDialerApplication.getInstance().getProducts());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Product product = mProductsAdapter.getItem(position);
        InAppBillingService.Purchase purchase = InAppBillingService.purchase(getActivity(), product.getId());
        // A null purchase is treated as not paid: the user is told, and nothing goes to the
        // server.
        if (purchase == null) {
            Toast.makeText(getActivity(), R.string.store_purchase_unpaid, Toast.LENGTH_LONG).show();
            return;
        }
        RequestManager.getInstance(getActivity()).createInAppBillingPurchaseRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The response body is not read; any success answer counts as accepted.
                        mStoreListener.onPurchaseCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(FRAGMENT_TAG, "purchase refused");
                        // The application context is used because the fragment may no longer be
                        // attached to an activity when the error arrives.
                        Toast.makeText(FreeDialerApplication.getInstance(), R.string.store_purchase_failed,
                                Toast.LENGTH_LONG).show();
                    }
                }, purchase.getOriginalJson(), purchase.getSignature(), getActivity());
    }
}
