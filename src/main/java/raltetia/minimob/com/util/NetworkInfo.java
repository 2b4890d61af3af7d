package raltetia.minimob.com.util;

import com.torvidor.freedialer.registration.util.RegistrationUtils;

import android.content.Context;

import java.util.Map;

/**
 * The user's mobile network as the offer wall reads it.
 */
public class NetworkInfo {

    /**
     * Same as RegistrationUtils.getUserNetworkInfo: "countryCode" (upper-case SIM country),
     * "operator", "MCC", "MNC" and "operatorName", or null when nothing could be read.
     */
    public static Map<String, String> getUserNetworkInfo(Context context) {
        return RegistrationUtils.getUserNetworkInfo(context);
    }
}
