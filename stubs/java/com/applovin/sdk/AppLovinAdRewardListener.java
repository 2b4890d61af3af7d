/** Stand-in for the AppLovin SDK: reward callbacks (type only; the app passes null). */
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
