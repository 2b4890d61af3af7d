/*
 * Shows a list of offers fetched from a server and handles taps on them. onCreate makes the
 * adapter, onCreateView finds the list and retry views, onActivityCreated makes the Volley request
 * queue and styles the retry button, and onResume requests offers through RequestManager. Each
 * successful response is parsed into offers, sorted by weight and put into the adapter, with
 * mOfferApps holding the same list. A tap loads that offer's URL with a bearer token in the
 * redirect-history web view and starts click tracking. When tracking stops, the final URL is
 * posted, and a successful post fetches the list again.
 */
package raltetia.minimob.com.ui.fragment;

import raltetia.minimob.com.R;
import raltetia.minimob.com.adapter.RalteTiaAdapter;
import raltetia.minimob.com.listener.RalteTiaAuthListener;
import raltetia.minimob.com.listener.RedirectHistoryWebViewListener;
import raltetia.minimob.com.model.RaltetiaOffer;
import raltetia.minimob.com.server.RequestManager;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.util.RalteTiaUtils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalteTiaFragmentNative extends RalteTiaFragmentBase implements AdapterView.OnItemClickListener, RedirectHistoryWebViewListener {

    public static final String TAG = "RalteTiaFragment";

    private ListView mListView;

    /**
     * Latest parsed offers in weight order; onItemClick indexes it by list position, so it must
     * stay in the same order as the adapter.
     */
    private ArrayList<RaltetiaOffer> mOfferApps;

    private RalteTiaAdapter mOfferwallAppsAdapter;

    private RequestQueue mQueue;

    private RelativeLayout mRetryRelative;

    private RalteTiaAuthListener mRalteTiaAuthListener;

    /**
     * Horizontal padding for the retry button, in pixels; vertical padding is fixed at 8.
     */
    final int inset = 18;

    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @return A new instance of fragment RalteTiaFragmentNative.
     */
    public static RalteTiaFragmentNative newInstance() {
        RalteTiaFragmentNative fragment = new RalteTiaFragmentNative();
        Bundle args = new Bundle();
        args.putString("TAG", TAG);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the adapter contents with a new response: clears first so repeated fetches never
     * stack duplicates, re-enables the retry button that a tap disabled, then shows either the
     * empty view with retry or the sorted list.
     */
    private void populateRalteTia(ArrayList<RaltetiaOffer> raltetiaOffers){
        mOfferwallAppsAdapter.clear();
        Log.i("success", "");

        hideEmptyView();
        mRetryRelative.setEnabled(true);

        mOfferApps = raltetiaOffers;

        if(mOfferApps.size() == 0){
            showEmptyView();
            mRetryRelative.setVisibility(View.VISIBLE);

        } else{
            // Sorting happens before addAll so adapter positions line up with mOfferApps, which
            // onItemClick relies on.
            sortOffers();
            hideEmptyView();
            mRetryRelative.setVisibility(View.INVISIBLE);
            for(RaltetiaOffer adwOffer : mOfferApps){
                // Each offer starts its image load and is given the adapter.
                adwOffer.loadImage(mOfferwallAppsAdapter);
            }
        }
        mOfferwallAppsAdapter.addAll(mOfferApps);
        mOfferwallAppsAdapter.notifyDataSetChanged();
    }

    /**
     * Constructor
     */
    public RalteTiaFragmentNative() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, which runs once per fragment instance, so the adapter and its items
        // outlive a destroyed and recreated view.
        mOfferwallAppsAdapter = new RalteTiaAdapter(getActivity(), android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement RalteTiaAuthListener, or this cast throws. This also
        // creates mQueue, which the getOffers call in onResume needs.
        initRalteTia(getActivity(), (RalteTiaAuthListener) getActivity());
        // Needs mRetryRelative, which onCreateView has already set.
        initRefreshThemeColorSelector();

        RalteTiaUtils.initEmptyView(mEmptyView, RalteTiaConfig.getInstance(getActivity()).getThemeColor(), R.drawable.img_empty_offerwall, getResources().getString(R.string.activity_offerwall_apps_no_apps),
                getResources().getString(R.string.activity_offerwall_apps_no_apps_text_above), getResources().getString(R.string.activity_offerwall_apps_no_apps_text_below));

        // Set the adapter
        if (mListView != null) {
            mListView.setAdapter(mOfferwallAppsAdapter);
            mListView.setOnItemClickListener(this);
        }
        // The adapter may still hold offers from an earlier view, so the empty view follows its
        // contents rather than being shown unconditionally.
        if(mOfferwallAppsAdapter.isEmpty()){
            showEmptyView();
        } else{
            hideEmptyView();
        }
        mOfferwallAppsAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) fragmentView.findViewById(android.R.id.list);
        mRetryRelative = (RelativeLayout) fragmentView.findViewById(R.id.offerwall_retry_relative);
        // Retry taps issue the same offer request as getOffers.
        mRetryRelative.setOnClickListener(setupRefreshOfferwallClickListener());
        return fragmentView;
    }

    /**
     * A theme colour of -1 leaves the layout's own background. Otherwise builds a state list where
     * pressed and disabled use fixed drawables and the last, empty state set catches every other
     * state. StateListDrawable matches states in insertion order, so that catch-all must be added
     * last. Any failure, such as a cast of the wrong drawable type, is printed and the background
     * is left unchanged.
     */
    private void initRefreshThemeColorSelector(){
        try{
            int themeColor = RalteTiaConfig.getInstance(getActivity()).getThemeColor();
            if(themeColor != -1){
                GradientDrawable drawable = null;

                StateListDrawable states = new StateListDrawable();
                states.addState(new int[] {android.R.attr.state_pressed}, ContextCompat.getDrawable(getActivity(), R.drawable.layerlist_topup_proceed_pressed));
                states.addState(new int[] {-android.R.attr.state_enabled}, ContextCompat.getDrawable(getActivity(), R.drawable.layerlist_topup_proceed_button_disabled));

                LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.offerwall_refresh_btn_enabled);
                drawable = (GradientDrawable)
                        ld.findDrawableByLayerId(R.id.topup_proceed_btn_enabled_drawable);
                // Tints only the enabled layer with the theme colour.
                drawable.setColor(themeColor);
                states.addState(new int[] { },  ld); //enabled

                mRetryRelative.setBackground(states);

                // Padding is set after setBackground because setting a background can apply the
                // drawable's own padding.
                mRetryRelative.setPadding(inset,8,inset,8);
            }
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        // Runs on every resume, so offers are requested again each time the fragment comes back to
        // the foreground.
        if(mOfferwallAppsAdapter.isEmpty()){
            showEmptyView();
        } else{
            hideEmptyView();
        }
        mOfferwallAppsAdapter.notifyDataSetChanged();
        getOffers();
        super.onResume();

    }



    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The queue made in onActivityCreated stops its threads; the next view makes a new one.
        mQueue.stop();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cancels pending requests through RequestManager and stops the adapter's image queue.
        RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).cancelRequests();
        mOfferwallAppsAdapter.getImageQueue().stop();
    }

    private void showEmptyView(){
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView(){
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Taps do nothing unless checkUsageStats returns true. Any exception, such as a position
        // outside mOfferApps, is swallowed and nothing happens.
        if(RalteTiaConfig.getInstance(getActivity()).checkUsageStats()){

            try {
                RaltetiaOffer appItem = mOfferApps.get(position);
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Authorization", "Bearer " + RalteTiaConfig.getInstance(getActivity()).getAuthToken());
                // Clears the redirect history before loading, so each tap starts with no data from
                // the previous one.
                mRedirectHistoryWebView.clearData();
                mRedirectHistoryWebView.loadUrl(appItem.getmObjectiveUrl(), extraHeaders);
                startClickTracking();
                mProgressDialog.show();
            }catch (Exception exception){}

        }
    }

    /**
     * If a click for an offer is tracked this method is called
     */
    @Override
    protected void stopClickTracking(String marketURL, String clickId) {
        // Sends the tracked market URL and click id to the server; success re-fetches the offer
        // list and failure shows the empty view.
        super.stopClickTracking(marketURL, clickId);

        try{
            RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).createPostFinalUrlOnAdClickRequest(createPostFinalUrlRequestSuccessListener(), createPostFinalUrlRequestErrorListener(), marketURL, clickId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sortOffers() {
        Collections.sort(mOfferApps, new Comparator<RaltetiaOffer>() {
            @Override
            public int compare(RaltetiaOffer lhs, RaltetiaOffer rhs) {
                // Ascending by weight: offers weighted 3, 1, 2 end up as 1, 2, 3. Equal weights
                // compare as 0, and Collections.sort is stable, so they keep their response order.
                if(lhs.mWeight < rhs.mWeight){
                    return -1;
                } else if (lhs.mWeight == rhs.mWeight){
                    return 0;
                }
                return 1;
            }
        });
    }

    private View.OnClickListener setupRefreshOfferwallClickListener(){
        return  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until a response arrives; populateRalteTia or the error listener
                // enables it again, which blocks repeated requests from repeated taps.
                mRetryRelative.setEnabled(false);
                RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).getOfferwallApps(createRalteTiaResponseSuccessListener(), createRalteTiaResponseErrorListener());
            }
        };
    }

    /**
     * Stores the auth listener and creates the request queue.
     * @param context
     * @param listener
     */
    public void initRalteTia(Context context, RalteTiaAuthListener listener) {
        // Each call makes a new queue; onDestroyView stops it and the next onActivityCreated
        // replaces it.
        mRalteTiaAuthListener = listener;
        mQueue = Volley.newRequestQueue(context);
    }

    /**
     * get a list of applications for the offer wall to show
     */
    public void getOffers(){
        // Uses the same success and error listeners as the retry button.
        RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).getOfferwallApps(createRalteTiaResponseSuccessListener(), createRalteTiaResponseErrorListener());
    }

    /**
     * Creates a success listener used by the offerwall apps requests that parses the offerwall apps
     * and displays them in a list.
     * @return the success listener
     */
    private Response.Listener<JSONObject> createRalteTiaResponseSuccessListener(){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Every field is required. A JSONException ends the loop but keeps the offers
                // parsed so far. For example, if the second of three offers lacks "weight", only
                // the first is shown. A missing "offers" array yields an empty list and the empty
                // view.
                ArrayList<RaltetiaOffer> mOffers = new ArrayList<>();
                try {
                    JSONArray jsonApps = jsonObject.getJSONArray("offers");
                    for (int i = 0; i < jsonApps.length(); i++) {
                        JSONObject jsonApp = jsonApps.getJSONObject(i);
                        RaltetiaOffer appOffer = new RaltetiaOffer();
                        appOffer.mTitle = jsonApp.getString("title");
                        appOffer.mAppRemains = jsonApp.getString("left");
                        appOffer.mDescription = jsonApp.getString("description");
                        appOffer.mLogoUrl = jsonApp.getString("logo");
                        appOffer.mAppId = jsonApp.getString("pkg_id");
                        appOffer.mCredits = jsonApp.getString("credits");
                        appOffer.mAdId = jsonApp.getString("ad_id");
                        appOffer.mWeight = jsonApp.getInt("weight");
                        // The query value is the current time in milliseconds, not the ad id.
                        // ad_id "42" read at time 1000 gives endpoint + "/42/?ad_id=1000".
                        appOffer.mObjectiveUrl = RequestManager.sGetOfferWallAppsEndpoint + "/" + jsonApp.getString("ad_id") + "/?ad_id=" + System.currentTimeMillis();
                        mOffers.add(appOffer);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                populateRalteTia(mOffers);
            }
        };
    }

    /**
     * Creates an error listener called when the get offerwall apps request is rejected
     * @return the error listener
     */
    private Response.ErrorListener createRalteTiaResponseErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures with no HTTP response, such as connection errors, are ignored and the
                // list stays as it is; retry can be tapped again.
                mRetryRelative.setEnabled(true);
                // Only status 401 is handled, by telling the auth listener the token was rejected;
                // every other status only re-enables retry.
                if(volleyError.networkResponse != null){
                    switch(volleyError.networkResponse.statusCode){
                        case 401:// 401: Unauthorized
                            if (mRalteTiaAuthListener != null) {
                                mRalteTiaAuthListener.onInvalidTokenSent();
                            }
                            break;
                    }
                }

            }
        };
    }

    /**
     * Creates a success listener called when a post final url request is successful
     */
    private Response.Listener<JSONObject> createPostFinalUrlRequestSuccessListener(){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // A successful post re-fetches the offer list so the shown offers reflect the
                // click.
                RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).getOfferwallApps(createRalteTiaResponseSuccessListener(), createRalteTiaResponseErrorListener());
            }
        };
    }

    /**
     * Creates an error listener called when the post final url requests is rejected
     */
    private Response.ErrorListener createPostFinalUrlRequestErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed post shows the empty view and enables retry so the user can request the
                // list again.
                showEmptyView();
                mRetryRelative.setEnabled(true);
            }
        };
    }
}
