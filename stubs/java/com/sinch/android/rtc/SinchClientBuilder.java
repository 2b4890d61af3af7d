/** Stand-in for the Sinch calling SDK: builder of a client; keys and host are accepted and unused. */
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {

    private String mUserId;

    public SinchClientBuilder context(Context context) {
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        mUserId = userId;
        return this;
    }

    public SinchClientBuilder applicationKey(String key) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String secret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String host) {
        return this;
    }

    public SinchClient build() {
        return new SinchClient(mUserId);
    }
}
