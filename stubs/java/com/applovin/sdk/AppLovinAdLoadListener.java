/** Stand-in for the AppLovin SDK: ad load callbacks (type only; the app passes null). */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
}
