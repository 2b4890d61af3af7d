/*
 * Turns a layout into a button that plays a rewarded video from AppLovin, AdColony or Vungle,
 * using each network only when RalteTiaConfig enables it. initVideos reads the config and campaign
 * settings, sets up each enabled SDK with the device id as the user id, and registers the view as
 * its own click listener. Each click tries the network named by mNextVideo, shows a toast when a
 * Vungle or AppLovin ad is not ready, and then advances the rotation. The host must pass its
 * lifecycle on through resume and pause.
 */
package raltetia.minimob.com.view;

import raltetia.minimob.com.R;
import raltetia.minimob.com.util.RalteTiaCampaignSettings;
import raltetia.minimob.com.util.RalteTiaConfig;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

/**
 * Clickable view that plays rewarded videos, rotating between the enabled networks
 *
 */
public class VideoRewardsView extends RelativeLayout implements View.OnClickListener, AppLovinAdDisplayListener, AdColonyAdListener {
    private AppLovinIncentivizedInterstitial myIncent;
    private Activity mActivity;

    private RalteTiaConfig sRalteTiaConfig;
    private RalteTiaCampaignSettings sRalteTiaCampaignSettings;
    /**
     * Obtained when the view is constructed, before initVideos; initVungle initializes it only
     * when Vungle is enabled.
     */
    private VunglePub sVunglePub = VunglePub.getInstance();
    /**
     * Holds an enum constant name, which onClick and switchNextVideoSource turn back into a
     * NextVideo with valueOf.
     */
    private String mNextVideo;

    public VideoRewardsView(Context context) {
        super(context);
    }

    public VideoRewardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoRewardsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before onClick, resume or pause, since all of them read sRalteTiaConfig.
     */
    public void initVideos(Activity activity) {
        mActivity = activity;

        sRalteTiaConfig = RalteTiaConfig.getInstance(activity);
        sRalteTiaCampaignSettings = RalteTiaCampaignSettings.getInstance(activity);
        // The rotation always starts at AppLovin, whichever networks are enabled.
        mNextVideo = NextVideo.APPLOVIN.name();

        if (sRalteTiaConfig.isVungleEnabled()) {
            initVungle(mActivity);
        }
        if (sRalteTiaConfig.isAdcolonyEnabled()) {
            initAdColony(mActivity);
        }
        if (sRalteTiaConfig.isApplovinEnabled()) {
            initAppLovin(mActivity);
            // Create the incentivized ad.
            myIncent = AppLovinIncentivizedInterstitial.create(getContext());
            myIncent.setUserIdentifier(sRalteTiaCampaignSettings.getUserDeviceId());
            // Load the video up.
            myIncent.preload(null);
        }

        setOnClickListener(this);
    }

    private void initVungle(Activity activity) {
        // Any SDK failure is printed and ignored, leaving Vungle unconfigured while the other
        // networks still initialize.
        try {
            // initialize the Publisher SDK
            sVunglePub.init(activity, sRalteTiaConfig.getVungleAppId());
            // set AdConfig defaults
            AdConfig globalAdConfig = sVunglePub.getGlobalAdConfig();
            globalAdConfig.setSoundEnabled(true);
            globalAdConfig.setOrientation(Orientation.matchVideo);
            globalAdConfig.setIncentivized(true);
            globalAdConfig.setIncentivizedUserId(sRalteTiaCampaignSettings.getUserDeviceId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAdColony(Activity activity) {
        // AdColony sdk configuration
        String client_options = "version:";
        // The options become, for example, version:1.2,store:google; if the package lookup fails
        // the string stays version: alone.
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            client_options += pInfo.versionName;
            client_options += ",store:google";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Configured with the app key and zone id; onClick later builds each ad from the same zone
        // id.
        AdColony.configure(activity, client_options, sRalteTiaConfig.getAdcolonyAppKey(), sRalteTiaConfig.getAdcolonyZoneId());
        AdColony.setCustomID(sRalteTiaCampaignSettings.getUserDeviceId());
    }

    private void initAppLovin(Activity activity) {
        AppLovinSdk.initializeSdk(activity);
    }

    // Forwards the host's resume to the enabled video SDKs
    public void resume() {
        if (sRalteTiaConfig.isVungleEnabled()) {
            sVunglePub.onResume();
        }
        if (sRalteTiaConfig.isAdcolonyEnabled()) {
            AdColony.resume(mActivity);
        }
    }

    // Forwards the host's pause to the enabled video SDKs
    public void pause() {
        if (sRalteTiaConfig.isVungleEnabled()) {
            sVunglePub.onPause();
        }
        if (sRalteTiaConfig.isAdcolonyEnabled()) {
            AdColony.pause();
        }
    }


    @Override
    public void onClick(View v) {
        // The network is read from mNextVideo before switching, so each click uses the current
        // network and the next click uses the following one.
        switch (NextVideo.valueOf(mNextVideo)) {
            case ADCOLONY:
                AdColonyV4VCAd ad = new AdColonyV4VCAd(sRalteTiaConfig.getAdcolonyZoneId())
                        .withListener(this);
                // Try to show AdColony if its already loaded
                ad.show();
                // The rotation advances even when no ad was shown.
                switchNextVideoSource();
                break;
            case VUNGLE:
                // check it
                if (sVunglePub.isAdPlayable()) {
                    // show it
                    sVunglePub.playAd();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.vungle_ad_unavailable), Toast.LENGTH_SHORT).show();
                }
                switchNextVideoSource();
                break;
            case APPLOVIN:
                // mActivity is null only before initVideos; then nothing is shown, but the
                // rotation still advances.
                if (null != mActivity) {
                    if (myIncent.isAdReadyToDisplay()) {
                        // show the ad
                        myIncent.show(mActivity, null, null, this);
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.vungle_ad_unavailable), Toast.LENGTH_SHORT).show();
                    }
                }
                switchNextVideoSource();
                break;
        }
    }

    /**
     * The order is APPLOVIN to ADCOLONY to VUNGLE to APPLOVIN, and it moves only if the next
     * network is enabled; otherwise mNextVideo stays put. Example: with AppLovin and Vungle on and
     * AdColony off, APPLOVIN never advances, so Vungle is never chosen.
     */
    private void switchNextVideoSource() {
        switch (NextVideo.valueOf(mNextVideo)) {
            case APPLOVIN:
                if (sRalteTiaConfig.isAdcolonyEnabled())
                    mNextVideo = NextVideo.ADCOLONY.name();
                break;
            case VUNGLE:
                if (sRalteTiaConfig.isApplovinEnabled())
                    mNextVideo = NextVideo.APPLOVIN.name();
                break;
            case ADCOLONY:
                if (sRalteTiaConfig.isVungleEnabled())
                    mNextVideo = NextVideo.VUNGLE.name();
                break;
        }
    }

    /**
     * The display and AdColony callbacks are empty: the view receives display, hide, start and
     * finish events but does nothing with them.
     */
    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {

    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {

    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {

    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {

    }

    /**
     * These names are what mNextVideo stores; the order of the constants does not set the
     * rotation, which switchNextVideoSource defines.
     */
    private enum NextVideo {
        ADCOLONY,
        VUNGLE,
        APPLOVIN
    }
}
