/*
 * Keeps two string settings in one private SharedPreferences file, reached through a single
 * process-wide instance built on the first getInstance call. Setters write with apply, so later
 * getters see the value at once while the disk write runs in the background. Getters return an
 * empty string for a key never set.
 */
package raltetia.minimob.com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DBPreferences {
    private static final String PREF_NAME = "raltetia.minimob.com.DBPreferences";

    private static final String CONTENT_AUTHORITY = "raltetia.minimob.com.CONTENT_AUTHORITY";
    private static final String RALTETIA_CAMPAIGN = "raltetia.minimob.com.RALTETIA_CAMPAIGN";

    private static Context mContext;
    private static DBPreferences sInstance;
    private final SharedPreferences mPref;

    /**
     * Synchronized so two threads racing on first use cannot build two instances; the Context
     * passed on any later call is ignored.
     */
    public static synchronized DBPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBPreferences(context);
        }
        return sInstance;
    }

    private DBPreferences(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mContext = context;
    }

    public void setContentAuthority(String authority) {
        mPref.edit().putString(CONTENT_AUTHORITY, authority).apply();
    }

    public String getContentAuthority() {
        return mPref.getString(CONTENT_AUTHORITY, "");
    }

    public void setRaltetiaCampaign(String campaign) {
        mPref.edit().putString(RALTETIA_CAMPAIGN, campaign).apply();
    }

    public String getRaltetiaCampaign() {
        return mPref.getString(RALTETIA_CAMPAIGN, "");
    }
}
