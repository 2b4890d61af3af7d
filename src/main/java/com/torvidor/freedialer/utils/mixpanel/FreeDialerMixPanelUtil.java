/*
 * Sends analytics events to Mixpanel through one static method, gated by a shared static on/off
 * flag. Funnel events carry the static version string, the stored user country code and the given
 * event value as properties.
 */
package com.torvidor.freedialer.utils.mixpanel;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeDialerMixPanelUtil {

   public enum TrackTypes {
        TrackFunnel,
       TrackUser
    }
    public static Boolean MixPanelEnabled = true;


    public static void TrackDataPoint(Context context,TrackTypes MyType, String EventName, String EventValue) {
        if (MixPanelEnabled) {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
            JSONObject props = new JSONObject();
            try {
                // Only TrackFunnel sends anything; a TrackUser call builds no properties and
                // tracks nothing.
                switch (MyType) {
                    case TrackFunnel:
                        props.put("W_Version", Version);
                        props.put("W_Country", PreferencesManager.getInstance(context).getUserCountryCode());
                        props.put("W_Value",EventValue);
                        mixpanel.track(EventName, props);
                        break;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            catch (NullPointerException e){
                // Null-pointer failures while building properties or tracking are printed and
                // swallowed, not passed to the caller.
                e.printStackTrace();
            }
        }

    }
    public static String Version = "1.0";

}
