/*
 * Holds app-wide ad wall configuration in a private SharedPreferences file: tab visibility flags,
 * notification state, theme color, app name, server and auth values, and ad network ids and
 * switches. The instance is a lazily created singleton whose first context opens the preferences.
 * Later getInstance calls only replace the static context used for resources and dialogs. Creating
 * the instance writes the resource main color as the theme color and fills in the app name from
 * the application label when none is stored. checkUsageStats weighs the API level, the access
 * check and a stored failure flag to decide whether showDialog opens the grant dialog.
 */
package raltetia.minimob.com.util;

import raltetia.minimob.com.R;
import raltetia.minimob.com.ui.fragment.dialog.GrantUsageAccessDialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class RalteTiaConfig {

    /**
     * Every value is read and written under these exact key strings; changing one makes earlier
     * saved values unreachable and the getter falls back to its default.
     */
    private final static String PREF_NAME = "raltetia.minimob.com.RalteTiaConfig";
    private final static String KEY_USER_MSISDN = "raltetia.minimob.com.KEY_USER_MSISDN";
    private final static String AUTH_TOKEN = "raltetia.minimob.com.AUTH_TOKEN";
    private final static String IS_RALTETIA_INITIALIZED = "raltetia.minimob.com.IS_RALTETIA_INITIALIZED";
    private static final String APP_USAGE_ENABLING_FAILED = PREF_NAME
            + ".APP_USAGE_ENABLING_FAILED";
    private static final String THEME_COLOR = "raltetia.minimob.com.THEME_COLOR";
    private static final String USE_NATIVE_RALTETIA = "raltetia.minimob.com.USE_NATIVE_RALTETIA";
    private static final String ACTIVITY_FOR_GCM_NOTIFICATION_INTENT =
            "raltetia.minimob.com.ACTIVITY_FOR_GCM_NOTIFICATION_INTENT";
    private static final String HAS_DRAWER_LAYOUT = "raltetia.minimob.com.HAS_DRAWER_LAYOUT";
    private static final String SERVER_ENDPOINT = "raltetia.minimob.com.SERVER_ENDPOINT";
    private static final String VIDEOS_FRAGMENT_VISIBLE = "raltetia.minimob.com.VIDEOS_FRAGMENT_VISIBLE";
    private static final String RALTETIA_FRAGMENT_VISIBLE = "raltetia.minimob.com.RALTETIA_FRAGMENT_VISIBLE";
    private static final String DAILY_REWARDS_FRAGMENT_VISIBLE =
            "raltetia.minimob.com.DAILY_REWARDS_FRAGMENT_VISIBLE";
    private static final String RETENTIONS_FRAGMENT_VISIBLE =
            "raltetia.minimob.com.RETENTIONS_FRAGMENT_VISIBLE";
    private static final String MULTILIVEL_FRAGMENT_VISIBLE =
            "raltetia.minimob.com.MULTILEVEL_FRAGMENT_VISIBLE";
    private static final String APP_NAME = "raltetia.minimob.com.APP_NAME";
    private static final String ADCOLONY_ZONE_ID = "raltetia.minimob.com.ADCOLONY_ZONE_ID";
    private static final String ADCOLONY_APP_KEY = "raltetia.minimob.com.ADCOLONY_APP_KEY";
    private static final String VUNGLE_APP_ID = "raltetia.minimob.com.VUNGLE_APP_ID";
    /**
     * These three switches are stored under a "raltetia.miimob.com" prefix, unlike most keys here.
     */
    private static final String ADCOLONY_ENABLED = "raltetia.miimob.com.ADCOLONY_ENABLED";
    private static final String VUNGLE_ENABLED = "raltetia.miimob.com.VUNGLE_ENABLED";
    private static final String APPLOVIN_ENABLED = "raltetia.miimob.com.APPLOVIN_ENABLED";
    
    /**
     * Fixed in code and not stored, so getInvalidTokenMaxRetries always returns 10.
     */
    private static final int INVALID_TOKEN_MAX_RETRIES = 10;
    private static final String DAILY_REWARDS_NOTIFICATIONS_ENABLED =
            "raltetia.minimob.com.DAILY_REWARDS_NOTIFICATIONS_ENABLED";
    private static final String REWARDS_NOTIFICATIONS_ENABLED = "raltetia.minimob.com.REWARDS_NOTIFICATIONS_ENABLED";
    /**
     * These timestamp and count keys are built with an "app.mobile.torvidor" or
     * "app.moble.torvidor" prefix rather than this library's own.
     */
    private static final String DAILY_REWARDS_NOTIFICATION_SETINGS_ACTIVITY_NAME =
            "app.mobile.torvidor" + ".DAILY_REWARDS_NOTIFICATION_SETINGS_ACTIVITY_NAME";
    private static final String DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP =
            "app.moble.torvidor" + ".DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP";
    private static final String DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN =
            "app.mobile.torvidor" + ".DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN";
    private static final String DAILY_REWARDS_NOTIFICATION_SENT =
            "raltetia.minimob.com.DAILY_REWARDS_NOTIFICATION_SENT";


    private final SharedPreferences mPref;
    /**
     * Singleton, created on the first getInstance call and kept for the life of the process.
     */
    private static RalteTiaConfig sInstance = null;
    /**
     * Static context that getInstance replaces on later calls; checkUsageStats and showDialog use
     * whichever context was passed last.
     */
    private static Context mContext;

    /**
     * Private constructor for class
     */
    private RalteTiaConfig(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Must be set before the next line, because getPrimaryColor reads the static mContext.
        mContext = context;
        // Overwrites any stored theme color on each creation, so a value set via setThemeColor
        // lasts only until the instance is next created.
        setThemeColor(getPrimaryColor());
        if (getAppName().isEmpty()) {
            initAppName();
        }
    }

    /**
     * Synchronized so one instance is built; the first caller's context is the one that opens the
     * preferences.
     */
    public static synchronized RalteTiaConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RalteTiaConfig(context);
        } else {
            mContext = context;
        }
        return sInstance;
    }

    /**
     * Stores the label only when it is non-empty; otherwise the name stays empty and the
     * constructor tries again the next time the instance is created.
     */
    public void initAppName(){
        if(mContext != null) {
            String appName = mContext.getString(mContext.getApplicationInfo()
                    .labelRes);
            if (appName != null && !appName.isEmpty()) {
                setAppName(appName);
            }
        }

    }

    /**
     * Method that returns the main color of the app, used as the theme color of the ad wall.
     */
    private static int getPrimaryColor() {
        // White is the fallback only when getColor throws ClassCastException; other exceptions
        // still propagate.
        int color = Color.WHITE;
        try {
            color = ContextCompat.getColor(mContext, R.color.main_color);
        } catch (ClassCastException exception) {
            exception.printStackTrace();
        }
        return color;
    }


    /**
     * Checks whether the app may read usage data. On Lollipop and later, if access is missing
     * and enabling it has not failed before, opens the dialog that guides the user to grant it.
     *
     * @return false if the dialog was shown, true otherwise
     */
    public boolean checkUsageStats() {
        // Access is treated as missing only when all three hold: API 21 or later, no access, and
        // no earlier failure. On API 19 the check short-circuits to true, and with the failure
        // flag set it returns true even without access.
        boolean granted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                !RalteTiaUtils.checkIfAppHasAccessPermission(mContext) &&
                !didAppUsageEnablingFail());
        if (!granted) {
            showDialog(GrantUsageAccessDialog.DIALOG_TAG, mContext);
        }
        return granted;
    }


    /**
     * Displays the dialog for the given tag, or removes it if it is already shown.
     */
    private void showDialog(String type, Context context) {
        // Casts the context to AppCompatActivity; any other context throws ClassCastException,
        // which the catch below prints, so no dialog appears.
        try {
            FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();

            final Fragment prev = ((AppCompatActivity) context).getSupportFragmentManager()
                    .findFragmentByTag(type);

            // Acts as a toggle: an existing fragment with this tag is removed, and because the
            // removal goes on the back stack, pressing back brings it back.
            if (prev != null) {
                ft.remove(prev);
                ft.addToBackStack(null);
                ft.commit();
            } else {
                DialogFragment dialogFragment = null;
                // Only the usage-access tag maps to a dialog; any other tag leaves dialogFragment
                // null and the transaction is never committed.
                switch (type) {
                    // ask for usage access permission
                    case GrantUsageAccessDialog.DIALOG_TAG:
                        dialogFragment = new GrantUsageAccessDialog();
                        break;

                }
                if (dialogFragment != null) {
                    // DialogFragment.show adds the dialog to this transaction and commits it.
                    dialogFragment.show(ft, type);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The value does not depend on any stored state.
     */
    public int getInvalidTokenMaxRetries() {
        return INVALID_TOKEN_MAX_RETRIES;
    }

    public void setDailyRewardsNotificationSent(boolean notificationSent) {
        mPref.edit().putBoolean(DAILY_REWARDS_NOTIFICATION_SENT, notificationSent).apply();
    }

    public boolean isDailyRewardNotificationSent() {
        return mPref.getBoolean(DAILY_REWARDS_NOTIFICATION_SENT, false);
    }

    public void setRewardsNotificationsEnabled(boolean areRewardNotificationEnabled) {
        mPref.edit().putBoolean(REWARDS_NOTIFICATIONS_ENABLED, areRewardNotificationEnabled).apply();
    }

    public boolean areRewardsNotificationsEnabled() {
        // Reward notifications default to enabled, while the daily-rewards switch below defaults
        // to disabled.
        return mPref.getBoolean(REWARDS_NOTIFICATIONS_ENABLED, true);
    }

    public void setDailyRewardsNotificationSetingsActivityName(String activityName) {
        mPref.edit().putString(DAILY_REWARDS_NOTIFICATION_SETINGS_ACTIVITY_NAME, activityName)
                .apply();
    }

    public String getDailyRewardsNotificationSetingsActivityName() {
        return mPref.getString(DAILY_REWARDS_NOTIFICATION_SETINGS_ACTIVITY_NAME, "");
    }

    public void setDailyRewardsNotificatioLastTimestamp(long timestamp) {
        mPref.edit().putLong(DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP, timestamp).apply();
    }

    public long getDailyRewardsNotificationLastTimestamp() {
        // 0 means no timestamp has been recorded yet.
        return mPref.getLong(DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP, 0);
    }

    public void setDailyRewardsNotificationsEnabled(boolean areDailyRewardsNotificationsEnabled) {
        mPref.edit().putBoolean(DAILY_REWARDS_NOTIFICATIONS_ENABLED,
                areDailyRewardsNotificationsEnabled).apply();
    }

    public boolean areDailyRewardsNotificationsEnabled() {
        return mPref.getBoolean(DAILY_REWARDS_NOTIFICATIONS_ENABLED, false);
    }

    public void setDailyRewardsNotificationTimesShown(int timesShown) {
        mPref.edit().putInt(DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN, timesShown).apply();
    }

    public int getDailyRewardsNotificationTimesShown() {
        // Starts at 0 until a count is saved.
        return mPref.getInt(DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN, 0);
    }

    public String getAppName() {
        return mPref.getString(APP_NAME, "");
    }

    public void setAppName(String appName) {
        mPref.edit().putString(APP_NAME, appName).apply();
    }

    public void setAppUsageEnablingFailed(boolean failed) {
        mPref.edit().putBoolean(APP_USAGE_ENABLING_FAILED, failed).apply();
    }

    public boolean didAppUsageEnablingFail() {
        return mPref.getBoolean(APP_USAGE_ENABLING_FAILED, false);
    }

    public void setVideosFragmentVisible(boolean visible) {
        mPref.edit().putBoolean(VIDEOS_FRAGMENT_VISIBLE, visible).apply();
    }

    public boolean shouldShowVideosFragment() {
        // Each tab-visibility flag defaults to true, so tabs show until explicitly hidden.
        return mPref.getBoolean(VIDEOS_FRAGMENT_VISIBLE, true);
    }

    public void setRaltetiaFragmentVisible(boolean visible) {
        mPref.edit().putBoolean(RALTETIA_FRAGMENT_VISIBLE, visible).apply();
    }

    public boolean shouldShowRalteTiaFragment() {
        return mPref.getBoolean(RALTETIA_FRAGMENT_VISIBLE, true);
    }

    public void setDailyRewardsFragmentVisible(boolean visible) {
        mPref.edit().putBoolean(DAILY_REWARDS_FRAGMENT_VISIBLE, visible).apply();
    }

    public boolean shouldShowDailyRewardsFragment() {
        return mPref.getBoolean(DAILY_REWARDS_FRAGMENT_VISIBLE, true);
    }

    public void setRetentionsFragmentVisible(boolean visible) {
        mPref.edit().putBoolean(RETENTIONS_FRAGMENT_VISIBLE, visible).apply();
    }

    public boolean shouldShowRetetionsFragment() {
        return mPref.getBoolean(RETENTIONS_FRAGMENT_VISIBLE, true);
    }
    
    public void setMultilivelFragmentVisible(boolean visible) {
        mPref.edit().putBoolean(MULTILIVEL_FRAGMENT_VISIBLE, visible).apply();
    }

    public boolean shouldShowMultiLevelFragment() {
        return mPref.getBoolean(MULTILIVEL_FRAGMENT_VISIBLE, true);
    }

    public void setThemeColor(int color) {
        mPref.edit().putInt(THEME_COLOR, color).apply();
    }

    public int getThemeColor() {
        // The white default applies only before the constructor's first write, since construction
        // always stores a color.
        return mPref.getInt(THEME_COLOR, Color.WHITE);
    }

    public boolean hasDrawerLayout() {
        // Defaults to false when never set.
        return mPref.getBoolean(HAS_DRAWER_LAYOUT, false);
    }

    public void setHasDrawerLayout(boolean hasDrawerLayout) {
        mPref.edit().putBoolean(HAS_DRAWER_LAYOUT, hasDrawerLayout).apply();
    }

    public void setUseNativeRaltetia(boolean useNative) {
        mPref.edit().putBoolean(USE_NATIVE_RALTETIA, useNative).apply();
    }

    public boolean useNativeRalteTia() {
        // Defaults to true when never set.
        return mPref.getBoolean(USE_NATIVE_RALTETIA, true);
    }

    public void setActivityForGcmNotificationIntent(String activity) {
        mPref.edit().putString(ACTIVITY_FOR_GCM_NOTIFICATION_INTENT, activity).apply();
    }

    public String getActivityForGcmNotificationIntent() {
        return mPref.getString(ACTIVITY_FOR_GCM_NOTIFICATION_INTENT, "");
    }

    public void setServerEndpoint(String serverEndpoint) {
        mPref.edit().putString(SERVER_ENDPOINT, serverEndpoint).apply();
    }

    public String getServerEndpoint() {
        return mPref.getString(SERVER_ENDPOINT, "");
    }


    public void setUserMsisdn(String msisdn) {
        mPref.edit().putString(KEY_USER_MSISDN, msisdn).apply();
    }

    public String getUserMsisdn() {
        return mPref.getString(KEY_USER_MSISDN, "");
    }

    public void setAuthToken(String authToken) {
        mPref.edit().putString(AUTH_TOKEN, authToken).apply();
    }

    public String getAuthToken() {
        return mPref.getString(AUTH_TOKEN, "");
    }

    public boolean isRaltetiaInitialized() {
        return mPref.getBoolean(IS_RALTETIA_INITIALIZED, false);
    }

    public void setRaltetiaInitialized(boolean isInitialized) {
        mPref.edit().putBoolean(IS_RALTETIA_INITIALIZED, isInitialized).apply();
    }

    public void setAdcolonyZoneId(String zoneId) {
        mPref.edit().putString(ADCOLONY_ZONE_ID, zoneId).apply();
    }

    public String getAdcolonyZoneId() {
        return mPref.getString(ADCOLONY_ZONE_ID, "");
    }


    public void setAdcolonyAppKey(String appKey) {
        mPref.edit().putString(ADCOLONY_APP_KEY, appKey).apply();
    }

    public String getAdcolonyAppKey() {
        return mPref.getString(ADCOLONY_APP_KEY, "");
    }

    public void setVungleAppId(String appId) {
        mPref.edit().putString(VUNGLE_APP_ID, appId).apply();
    }

    public String getVungleAppId() {
        return mPref.getString(VUNGLE_APP_ID, "");
    }

    public void setAdcolonyEnabled(boolean enabled) {
        mPref.edit().putBoolean(ADCOLONY_ENABLED, enabled).apply();
    }

    public boolean isAdcolonyEnabled() {
        // The AdColony, Vungle and AppLovin switches all default to true when never set.
        return mPref.getBoolean(ADCOLONY_ENABLED, true);
    }

    public void setVungleEnabled(boolean enabled) {
        mPref.edit().putBoolean(VUNGLE_ENABLED, enabled).apply();
    }

    public boolean isVungleEnabled() {
        return mPref.getBoolean(VUNGLE_ENABLED, true);
    }

    public void setApplovinEnabled(boolean enabled) {
        mPref.edit().putBoolean(APPLOVIN_ENABLED, enabled).apply();
    }

    public boolean isApplovinEnabled() {
        return mPref.getBoolean(APPLOVIN_ENABLED, true);
    }
}
