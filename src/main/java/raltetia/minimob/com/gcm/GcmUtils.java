package raltetia.minimob.com.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GcmUtils {
    private static final String TAG = "GcmUtils";

    /**
     * @return true when Google Play services can be used for push messages on this device
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play services not available: " + resultCode);
            return false;
        }
        return true;
    }
}
