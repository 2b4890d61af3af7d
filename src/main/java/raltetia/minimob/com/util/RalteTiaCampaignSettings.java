/*
 * Keeps the ad wall's campaign settings in a private SharedPreferences file and builds the offers
 * request URL from them. One instance is created lazily by getInstance. Each getInstance call also
 * replaces the static context that the constructor and every later preferences, telephony, network
 * and service call use, so getInstance must come before any other member. formatUrl combines the
 * stored endpoint, campaign, unit type, multiplier flag and token with the ratio ranges, which are
 * held only in memory. It also looks up the device id and the country each time it runs.
 * registerGcm starts the registration service when the Play-services check passes.
 */
package raltetia.minimob.com.util;

import raltetia.minimob.com.gcm.GcmUtils;
import raltetia.minimob.com.gcm.RegistrationIntentService;
import raltetia.minimob.com.model.RatioRange;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class RalteTiaCampaignSettings {

    private final static String PREF_NAME = "raltetia.minimob.com.RalteTiaCampaignSettings";
    private final static String GCM_SENDER_ID = PREF_NAME + ".GCM_SENDER_ID";
    private final static String SENT_TOKEN_TO_SERVER = PREF_NAME + ".SENT_TOKEN_TO_SERVER";
    /**
     * Static context that every getInstance call overwrites; the constructor reads it, which is
     * why getInstance assigns it before constructing.
     */
    private static Context mContext;
    private static RalteTiaCampaignSettings sAddWallCampaignSettings = null;
    private final SharedPreferences mPref;
    private static final String CAMPAIGN = PREF_NAME + ".CAMPAIGN";
    private static final String GCM_TOKEN = PREF_NAME + ".GCM_TOKEN";
    private static final String ENDPOINT = PREF_NAME + ".ENDPOINT";
    private final static String USER_DEVICE_ID = PREF_NAME + ".USER_DEVICE_ID";
    private final static String USER_SIM_CODE = PREF_NAME + ".USER_SIM_CODE";
    private static final String IS_RATIO_MULTIPLIER = PREF_NAME + ".IS_RATIO_MULTIPLIER";
    private static final String UNIT_TYPE = PREF_NAME + ".UNIT_TYPE";
    /**
     * Not persisted; the constructor seeds one range (0.01 to 99, value 1000), and addRatioRange
     * only appends, so repeated calls add duplicate ranges.
     */
    private ArrayList<RatioRange> mRatioRanges = new ArrayList<>();
    /**
     * Each query prefix starts with "&", so the built URL reads "/offers/?&ratio=...".
     */
    private static String RATIO = "&ratio=";
    private static String URL_COUNTRY_CODE_PARAM = "&country=";
    private static String USER_ID = "&gaId=";
    private static String LABEL = "&label=";
    private static String FIXEDVALUE = "&fixed=";
    private static String REGISTRATION_ID = "&registrationId=";
    private static String UID = "&uid=";

    private RalteTiaCampaignSettings() {
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        addRatioRange(0.01, 99, 1000);
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context is replaced
     * even when the instance already exists.
     */
    public static synchronized RalteTiaCampaignSettings getInstance(Context context) {
        mContext = context;
        if (sAddWallCampaignSettings == null) {
            sAddWallCampaignSettings = new RalteTiaCampaignSettings();
        }
        return sAddWallCampaignSettings;
    }


    public void registerGcm() {
        initGcm(mContext);
    }

    public void setGcmSenderId(String senderId) {
        mPref.edit().putString(GCM_SENDER_ID, senderId).apply();
    }

    public String getGcmSenderId() {
        return mPref.getString(GCM_SENDER_ID, "");
    }

    public void setSentTokenToServer(boolean sentToken) {
        mPref.edit().putBoolean(SENT_TOKEN_TO_SERVER, sentToken).apply();
    }

    public boolean wasTokenSentToServer() {
        return mPref.getBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    public void setIsRatioMultiplier(boolean isRatioMultiplier) {
        mPref.edit().putInt(IS_RATIO_MULTIPLIER, isRatioMultiplier ? 1 : 0).apply();
    }

    /**
     * Three states are stored as an int: 1 for true, 0 for false, -1 when never set; formatUrl
     * sends this number as the fixed parameter.
     */
    public int isRatioMultiplier() {
        return mPref.getInt(IS_RATIO_MULTIPLIER, -1);
    }

    public void setUnitType(String unitType) {
        mPref.edit().putString(UNIT_TYPE, unitType).apply();
    }

    public String getUnitType() {
        return mPref.getString(UNIT_TYPE, "");
    }

    /**
     * Caches the telephony device id: when the stored value is empty it asks TelephonyManager and
     * saves the answer, and apply updates the in-memory preferences at once, so the read below
     * sees it.
     */
    public String getUserDeviceId() {
        if (mPref.getString(USER_DEVICE_ID, "").isEmpty()) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            mPref.edit().putString(USER_DEVICE_ID, tm.getDeviceId()).apply();
        }
        return mPref.getString(USER_DEVICE_ID, "");
    }

    public void setRaltetiaEndpoint(String endpoint) {
        mPref.edit().putString(ENDPOINT, endpoint).apply();
    }

    public String getRaltetiaEndpoint() {
        return mPref.getString(ENDPOINT, "");
    }

    public void setCampaign(String campaign) {
        mPref.edit().putString(CAMPAIGN, campaign).apply();
    }

    public String getCampaign() {
        return mPref.getString(CAMPAIGN, "");
    }

    public void setGcmToken(String gcmToken) {
        mPref.edit().putString(GCM_TOKEN, gcmToken).apply();
    }

    public String getGcmToken() {
        return mPref.getString(GCM_TOKEN, "");
    }

    /**
     * Gson turns the range list into a JSON array; formatUrl then Base64-encodes it URL-safe and
     * without line wraps so it fits in one query value.
     */
    public String getRatio() {
        return new Gson().toJson(mRatioRanges);
    }

    public void addRatioRange(Number from, Number to, Number value) {
        RatioRange ratioRange = new RatioRange(from, to, value);
        mRatioRanges.add(ratioRange);
    }

    /**
     * Produces endpoint + campaign +
     * "/offers/?&ratio=<b64>&country=..&gaId=<id>&fixed=<-1|0|1>&uid=<id>&label=..". The device id
     * fills both gaId and uid, and only the label is URL-encoded.
     */
    public String formatUrl() {
        StringBuilder uri = new StringBuilder(getRaltetiaEndpoint());
        uri.append(getCampaign())
                .append("/offers/?")
                .append(RATIO)
                .append(Base64.encodeToString(getRatio().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP))
                .append(URL_COUNTRY_CODE_PARAM)
                .append(getUserSimCountryCode())
                .append(USER_ID)
                .append(getUserDeviceId())
                .append(FIXEDVALUE)
                .append(isRatioMultiplier())
                .append(UID)
                .append(getUserDeviceId())
                .append(LABEL)
                .append(URLEncoder.encode(getUnitType()));
        // The registration id is appended only after a token has been stored.
        if (!getGcmToken().isEmpty()) {
            uri.append(REGISTRATION_ID)
                    .append(getGcmToken());
        }
        return uri.toString();
    }

    /**
     * Prefers the "countryCode" entry from NetworkInfo and falls back to the locale's country only
     * when the whole map is null; a map lacking the key yields null, which StringBuilder appends
     * as the text "null".
     */
    private String getUserSimCountryCode() {
        Map<String, String> mUserNetworkInfo = NetworkInfo.getUserNetworkInfo(mContext);
        return mUserNetworkInfo != null ? mUserNetworkInfo.get("countryCode") : mContext.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Does nothing unless GcmUtils.checkPlayServices returns true; registerGcm passes mContext, so
     * both contexts here are the same.
     */
    private void initGcm(Context context) {
        if (GcmUtils.checkPlayServices(context)) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            mContext.startService(intent);
        }
    }
}
