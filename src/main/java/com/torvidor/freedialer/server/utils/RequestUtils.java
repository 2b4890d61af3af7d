package com.torvidor.freedialer.server.utils;

import android.content.Context;

import com.torvidor.freedialer.utils.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds request bodies and URLs from values kept by PreferencesManager.
 */
public class RequestUtils {
    /**
     * Build the JSON object for a invitation referrer request.
     * @param context used for query preferences manager
     * @param fbReferrer - the facebook referrer
     * @return JSONOBject
     */
    public static JSONObject getInvitationReferrerParams(Context context, String fbReferrer) {
        // Starts from the shared user fields, so the body also carries device_id and, when known,
        // msisdn.
        JSONObject params = getUserInfoParams(context);
        try {
            params.put("referrer", fbReferrer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }


    /**
     * Get the id of the device of
     * the user.
     * @param context used for query preferences manager
     * @return String device id
     */
    public static String getDeviceId(Context context) {
        return PreferencesManager.getInstance(context).getUserDeviceId();
    }

    /**
     * Build the basic user information structure
     * that will be used in almost all of the requests sent to
     * the server.
     * @param context used for query preferences manager
     * @return JSONObject
     */
    public static JSONObject getUserInfoParams(Context context) {
        // Errors from put are only printed; the caller still gets whatever was added before the
        // failure.
        JSONObject params = new JSONObject();

        String deviceId = getDeviceId(context);
        String msisdn = PreferencesManager.getInstance(context).getUserMsisdn();

        try {
            // With org.json, putting a null value removes the key, so a missing device id leaves
            // device_id out of the body.
            params.put("device_id", deviceId);

            // The server gets no msisdn key at all, rather than an empty one, when none is stored.
            if (msisdn != null && !msisdn.isEmpty()) {
                params.put("msisdn", msisdn);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Build the JSONObject for a validate by code request
     * @param context used for query preferences manager
     * @param code - the validation code sent by SMS
     * @return JSONObject
     */
    public static JSONObject getValidateBySMSParams(Context context, String code) {
        JSONObject params = getUserInfoParams(context);
        try {
            params.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Build params object for the transaction
     * history request
     *
     * @param context the application context needed to get user info
     * @param date the date in string format
     * @return JSONObject object that will be sent to the server
     */
    public static JSONObject getTransactionHistoryParams(Context context, String date) {
        JSONObject params = getUserInfoParams(context);

        try {
            // The date is sent in whatever format the caller passes; it is not parsed here.
            params.put("since", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Return the url of the store call
     * @param url base url
     * @param context context used to read preferences
     * @return url String
     */
    public static String getStoreStatusUrl(String url, Context context) {
        String token = PreferencesManager.getInstance(context).getAuthToken();

        // Gives base + "/api/status?app=<package name>&token=<token>"; a null token is appended as
        // the text "null".
        StringBuilder sb = new StringBuilder(url);
        sb.append("/api/status")
                .append("?")
                .append("app=")
                .append(context.getPackageName())
                .append("&")
                .append("token=")
                .append(token);
        return sb.toString();
    }

    public static JSONObject getContactsParams(Context context, JSONArray contactsArray) {
        JSONObject params = getUserInfoParams(context);
        try {
            params.put("contacts", contactsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
