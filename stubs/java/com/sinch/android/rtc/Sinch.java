/** Stand-in for the Sinch calling SDK: entry point that hands out client builders. */
package com.sinch.android.rtc;

public class Sinch {

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
