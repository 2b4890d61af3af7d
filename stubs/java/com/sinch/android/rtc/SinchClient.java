/** Stand-in for the Sinch calling SDK: a client that starts on the main looper and places calls locally. */
package com.sinch.android.rtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sinch.android.rtc.calling.CallClient;

import java.util.ArrayList;
import java.util.List;

public class SinchClient {

    private final String mUserId;
    private final List<SinchClientListener> mListeners = new ArrayList<>();
    private final CallClient mCallClient = new CallClient();
    private boolean mStarted;

    SinchClient(String userId) {
        mUserId = userId;
    }

    public void setSupportCalling(boolean supportCalling) {
    }

    public void setSupportActiveConnectionInBackground(boolean support) {
    }

    public void setSupportPushNotifications(boolean support) {
    }

    public void startListeningOnActiveConnection() {
    }

    public void addSinchClientListener(SinchClientListener listener) {
        mListeners.add(listener);
    }

    /** Starts asynchronously, as the SDK does: on the main looper, then reports it to the listeners. */
    public void start() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mStarted = true;
                for (SinchClientListener listener : new ArrayList<>(mListeners)) {
                    listener.onLogMessage(Log.INFO, "SinchClient", "started for " + mUserId);
                    listener.onClientStarted(SinchClient.this);
                }
            }
        });
    }

    public void terminate() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public CallClient getCallClient() {
        return mCallClient;
    }
}
