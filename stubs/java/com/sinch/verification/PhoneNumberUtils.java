/** Stand-in for the Sinch verification SDK: phone number helpers. */
package com.sinch.verification;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneNumberUtils {

    /** The SIM's country (ISO, upper case), else the default locale's. */
    public static String getDefaultCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        if (iso == null || iso.isEmpty()) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.ENGLISH);
    }
}
