/** Stand-in for the AdColony SDK: configuration and lifecycle calls are accepted and do nothing. */
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    public static void configure(Activity activity, String clientOptions, String appId, String zoneId) {
    }

    public static void setCustomID(String customId) {
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}
