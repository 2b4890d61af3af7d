/*
 * Static helpers for the registration flow: listing countries by English display name and mapping
 * a name back to an ISO code or a dialing code, reading SIM and operator details from
 * TelephonyManager, checking connectivity, and formatting a phone number with libphonenumber.
 * Display-name lookups walk Locale.getISOCountries() comparing names, and dialing codes come from
 * the app's CountryCodes string array. The three lookup helpers report a miss with an empty
 * string, getUserNetworkInfo returns null when it finds nothing, and getFormattedMsisdn throws.
 */
package com.torvidor.freedialer.registration.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.torvidor.freedialer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegistrationUtils {


    /**
     * Keys of the map returned by getUserNetworkInfo.
     */
    public static final String USER_NETWORK_INFO_COUNTRY_CODE = "countryCode";
    public static final String USER_NETWORK_INFO_OPERATOR = "operator";
    public static final String USER_NETWORK_INFO_COUNTRY_MCC = "MCC";
    public static final String USER_NETWORK_INFO_COUNTRY_MNC = "MNC";
    public static final String USER_NETWORK_INFO_OPERATOR_NAME = "operatorName";

    public static ArrayList<String> getCountryNames() {
        // getDisplayCountry() without an argument renders in the default locale, so setting it to
        // English yields English names; the change applies to the whole process.
        Locale.setDefault(Locale.ENGLISH);
        String[] countryCodes = Locale.getISOCountries();

        ArrayList<String> countries = new ArrayList<String>();

        for (String countryCode : countryCodes) {
            Locale locale = new Locale("English", countryCode);
            countries.add(locale.getDisplayCountry());
        }


        return countries;
    }


    public static Map<String, String> getUserNetworkInfo(Context context) {

        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Map<String, String> userNetWorkInfo = new HashMap<>();

        try {
            // Each value is added only when present and non-empty, so callers must expect any key
            // to be missing.
            if (phoneMgr.getNetworkOperatorName() != null
                    && !phoneMgr.getNetworkOperatorName().isEmpty()) {
                userNetWorkInfo.put(USER_NETWORK_INFO_OPERATOR_NAME, phoneMgr.getNetworkOperatorName());
            }


            if (phoneMgr.getSimCountryIso() != null
                    && !phoneMgr.getSimCountryIso().isEmpty()) {
                // The SIM's ISO country is upper-cased, e.g. "gb" becomes "GB".
                userNetWorkInfo.put(USER_NETWORK_INFO_COUNTRY_CODE,
                        phoneMgr.getSimCountryIso().toUpperCase());
            }



            String networkOperator = phoneMgr.getNetworkOperator();

            if (phoneMgr.getNetworkOperator() != null &&
                    !phoneMgr.getNetworkOperator().isEmpty()) {
                userNetWorkInfo.put(USER_NETWORK_INFO_OPERATOR, networkOperator);
            }


            if (networkOperator != null) {

                //MCC + MNC (mobile country code + mobile network code)
                if (networkOperator.length() > 3) {
                    userNetWorkInfo.put(USER_NETWORK_INFO_COUNTRY_MCC,
                            String.valueOf(Integer.parseInt(networkOperator.substring(0, 3))));
                    userNetWorkInfo.put(USER_NETWORK_INFO_COUNTRY_MNC,
                            String.valueOf(Integer.parseInt(networkOperator.substring(3))));
                }

            } else {
                Toast.makeText(context, R.string.toast_sim_card_error, Toast.LENGTH_LONG).show();
            }



        } catch (NumberFormatException nfe) {
            // A non-numeric part stops parsing here; entries already added stay in the map.
            nfe.printStackTrace();
        }

        // An empty map becomes null, so callers must check for null rather than for emptiness.
        if (userNetWorkInfo.size() <= 0) {
            userNetWorkInfo = null;
        }


        return userNetWorkInfo;
    }

    public static String getCountryCallingCode(Context context, String countryId) {

        String countryCallingCode = "";

        // Each entry is read as "callingCode,isoCode", e.g. "44,GB" matches countryId "GB" and
        // yields "44"; entries without a second field are skipped by the empty catch, and the
        // first match wins.
        String[] countryCodeEntries = context.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodeEntries) {
            try {
                String[] fields = entry.split(",");
                if (fields[1].trim().equals(countryId.trim())) {
                    countryCallingCode = fields[0];
                    break;
                }
            } catch (Exception e) {
            }
        }
        return countryCallingCode;
    }

    public static boolean hasInternetConnection(Context context) {
        boolean hasConn = false;
        try {

            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // False when there is no active network, it is not connected, the service is
                // missing, or anything throws.
                hasConn = info != null && info.isConnected();
            }
        } catch (Exception e) {
        }
        return hasConn;
    }

    public static String getFormattedMsisdn(String countryCode, String number, String prefix) throws Exception {
        PhoneNumberUtil phoneUtility = PhoneNumberUtil.getInstance();
        // parse throws for input libphonenumber cannot read, and that exception propagates to the
        // caller.
        Phonenumber.PhoneNumber phoneNumber = phoneUtility.parse(number, countryCode.toUpperCase(Locale.ENGLISH));
        if (phoneUtility.isPossibleNumber(phoneNumber)) {
            // Joins prefix, country code and national number with no separators, e.g. prefix "00",
            // region "gb" and number "020 7946 0000" parse to 44 and 2079460000, giving
            // "00442079460000".
            return prefix + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
        } else {
            throw new Exception("Invalid Phone Number");
        }
    }

    public static String getFormattedMsisdnZeros(String countryCode, String number) throws Exception {
        return getFormattedMsisdn(countryCode, number, "00");
    }

    public static String getCountryCodeFromDisplayName(String countryDisplayName) {
        Locale.setDefault(Locale.ENGLISH);

        String[] countryCodes = Locale.getISOCountries();

        for (String countryCode : countryCodes) {
            Locale locale = new Locale("English", countryCode);
            // Case-insensitive match on the English display name; the first matching ISO code is
            // returned, e.g. "united kingdom" gives "GB".
            if (locale.getDisplayCountry().equalsIgnoreCase(countryDisplayName)) {
                return countryCode;
            }

        }

        return "";
    }


    public static String getCountryCallingCodeFromDisplayName(Context context, String countryDisplayName) {
        Locale.setDefault(Locale.ENGLISH);

        String[] countryCodes = Locale.getISOCountries();

        for (String countryCode : countryCodes) {
            Locale locale = new Locale("English", countryCode);
            if (locale.getDisplayCountry().equalsIgnoreCase(countryDisplayName)) {
                // An unknown name, or an ISO code absent from CountryCodes, both end in an empty
                // string.
                return getCountryCallingCode(context, countryCode);
            }

        }

        return "";

    }
}
