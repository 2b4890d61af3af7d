/** Stand-in for the AppLovin SDK: initialisation is accepted and does nothing. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    public static void initializeSdk(Context context) {
    }
}
