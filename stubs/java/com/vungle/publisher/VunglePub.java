/** Stand-in for the Vungle publisher SDK: every call is accepted; no ad is ever playable. */
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {

    private static final VunglePub sInstance = new VunglePub();
    private final AdConfig mGlobalAdConfig = new AdConfig();

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return sInstance;
    }

    public boolean init(Context context, String appId) {
        return true;
    }

    public AdConfig getGlobalAdConfig() {
        return mGlobalAdConfig;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isAdPlayable() {
        return false;
    }

    public void playAd() {
    }
}
