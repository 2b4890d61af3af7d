/*
 * Acts as a process-wide holder: onCreate publishes the instance, stores a device id once and
 * configures the offer wall library before any screen runs. Other code reaches the shared Volley
 * queue, the current call rate and the product list through getInstance, which returns null until
 * onCreate has run. The request queue is built on first use, and requests carry a tag so callers
 * can cancel their own group.
 */
package com.torvidor.freedialer.application;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torvidor.freedialer.store.data.Product;
import com.torvidor.freedialer.utils.PreferencesManager;

import java.util.ArrayList;

import raltetia.minimob.com.util.RalteTiaCampaignSettings;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.util.RalteTiaUtils;

/**
 * The application: owns the app-wide Volley queue, the rate of the number being called and the
 * store products, and configures the offer wall at start.
 */
public class FreeDialerApplication extends Application {

    private static FreeDialerApplication sInstance;

    private RequestQueue mRequestQueue;

    /**
     * -1 means the rate is unknown.
     */
    private int mCallRate = -1;

    private ArrayList<Product> mProducts = new ArrayList<>();

    private String mOtherPaymentsPath;

    public static FreeDialerApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        // The device id is written only when the stored one is empty, so later launches keep the
        // first value.
        if (preferencesManager.getUserDeviceId().isEmpty()) {
            preferencesManager.setUserDeviceId(RalteTiaUtils.getDeviceId(this));
        }

        // The offer wall server is a setting, so tests and the start example can point it at a
        // local stand-in.
        String offerwallUrl = System.getProperty("freedialer.offerwall", "https://offers.phoneservice.example");
        RalteTiaConfig ralteTiaConfig = RalteTiaConfig.getInstance(this);
        ralteTiaConfig.setServerEndpoint(offerwallUrl);
        ralteTiaConfig.setAdcolonyAppKey("YOUR_ADCOLONY_APP_KEY");
        ralteTiaConfig.setAdcolonyZoneId("YOUR_ADCOLONY_ZONE_ID");
        ralteTiaConfig.setVungleAppId("YOUR_VUNGLE_APP_ID");

        RalteTiaCampaignSettings campaignSettings = RalteTiaCampaignSettings.getInstance(this);
        // The campaign endpoint gets a trailing slash, unlike the server endpoint set above.
        campaignSettings.setRaltetiaEndpoint(offerwallUrl + "/");
        campaignSettings.setCampaign("freedialer");
        campaignSettings.setUnitType("credits");
        campaignSettings.setGcmSenderId("YOUR_GCM_SENDER_ID");
        // Called after every campaign setting above has been set.
        campaignSettings.registerGcm();
    }

    public Context getContext() {
        return getApplicationContext();
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Queues the request under the given tag, so cancelPendingRequests(tag) can cancel it.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * Before the first queued request there is no queue, so there is nothing to cancel and the
     * call just returns.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public int getCallRate() {
        return mCallRate;
    }

    public void setCallRate(int callRate) {
        mCallRate = callRate;
    }

    public void resetCallRate() {
        mCallRate = -1;
    }

    /**
     * Returns the held list itself, so changes by a caller are seen by everyone.
     */
    public ArrayList<Product> getProducts() {
        return mProducts;
    }

    public void setProducts(ArrayList<Product> products) {
        mProducts = products;
    }

    public void setOtherPaymentsPath(String otherPaymentsPath) {
        mOtherPaymentsPath = otherPaymentsPath;
    }
}
