/** Stand-in for the AppLovin SDK: video playback callbacks (type only; the app passes null). */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
