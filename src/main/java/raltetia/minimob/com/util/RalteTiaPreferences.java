/*
 * Stores six integer counters, a people count and a credits count for each of three levels, in a
 * private SharedPreferences file behind a lazily created singleton. Each setter overwrites its key
 * with apply, and each getter returns 0 when the key was never written, so callers cannot tell an
 * unset level from a stored zero.
 */
package raltetia.minimob.com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class RalteTiaPreferences {
    private static final String PREF_NAME = "raltetia.minimob.com.RalteTiaPreferences";

    /**
     * These key strings are separate from PREF_NAME; changing either one leaves values saved under
     * the old name unreadable.
     */
    private static final String MULTILEVEL_LEVEL1_PEOPLE = "app.mobile.topitup.MULTILEVEL_LEVEL1_PEOPLE";
    private static final String MULTILEVEL_LEVEL2_PEOPLE = "app.mobile.topitup.MULTILEVEL_LEVEL2_PEOPLE";
    private static final String MULTILEVEL_LEVEL3_PEOPLE = "app.mobile.topitup.MULTILEVEL_LEVEL3_PEOPLE";

    private static final String MULTILEVEL_LEVEL1_CREDITS = "app.mobile.topitup.MULTILEVEL_LEVEL1_CREDITS";
    private static final String MULTILEVEL_LEVEL2_CREDITS = "app.mobile.topitup.MULTILEVEL_LEVEL2_CREDITS";
    private static final String MULTILEVEL_LEVEL3_CREDITS = "app.mobile.topitup.MULTILEVEL_LEVEL3_CREDITS";

    private static Context mContext;
    private static RalteTiaPreferences sInstance;
    private final SharedPreferences mPref;

    /**
     * Synchronized to guard the first construction; the context from the first call is kept and
     * the one given on later calls is ignored.
     */
    public static synchronized RalteTiaPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RalteTiaPreferences(context);
            // By this point sInstance is already set, so this nested call returns at once without
            // building another instance.
            getInstance(mContext);
        }
        return sInstance;
    }

    private RalteTiaPreferences(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mContext = context;
    }

    /**
     * The value is stored as given, with no range check, so a negative count is kept as it is.
     */
    public void setMultilevelLevel1People(int count) {
        mPref.edit().putInt(MULTILEVEL_LEVEL1_PEOPLE, count).apply();
    }

    public int getMultilevelLevel1People() {
        return mPref.getInt(MULTILEVEL_LEVEL1_PEOPLE, 0);
    }

    public void setMultilevelLevel2People(int count) {
        mPref.edit().putInt(MULTILEVEL_LEVEL2_PEOPLE, count).apply();
    }

    public int getMultilevelLevel2People() {
        return mPref.getInt(MULTILEVEL_LEVEL2_PEOPLE, 0);
    }

    public void setMultilevelLevel3People(int count) {
        mPref.edit().putInt(MULTILEVEL_LEVEL3_PEOPLE, count).apply();
    }

    public int getMultilevelLevel3People() {
        return mPref.getInt(MULTILEVEL_LEVEL3_PEOPLE, 0);
    }

    public void setMultilevelLevel1Credits(int credits) {
        mPref.edit().putInt(MULTILEVEL_LEVEL1_CREDITS, credits).apply();
    }

    public int getMultilevelLevel1Credits() {
        return mPref.getInt(MULTILEVEL_LEVEL1_CREDITS, 0);
    }

    public void setMultilevelLevel2Credits(int credits) {
        mPref.edit().putInt(MULTILEVEL_LEVEL2_CREDITS, credits).apply();
    }

    public int getMultilevelLevel2Credits() {
        return mPref.getInt(MULTILEVEL_LEVEL2_CREDITS, 0);
    }

    public void setMultilevelLevel3Credits(int credits) {
        mPref.edit().putInt(MULTILEVEL_LEVEL3_CREDITS, credits).apply();
    }

    public int getMultilevelLevel3Credits() {
        return mPref.getInt(MULTILEVEL_LEVEL3_CREDITS, 0);
    }
}
