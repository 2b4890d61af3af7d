/** Stand-in for the AppLovin SDK: an ad (type only). */
package com.applovin.sdk;

public interface AppLovinAd {
}
