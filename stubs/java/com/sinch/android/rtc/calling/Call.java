/**
 * Stand-in for the Sinch calling SDK: an outgoing phone call that reports progressing at once,
 * is answered ESTABLISH_DELAY_MS later and ends on hangup(); callbacks run on the main looper.
 */
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Simulates a call with no network: each call turns progressing on a later main-looper turn and is
 * answered ESTABLISH_DELAY_MS after creation, where a real Sinch call waits for the callee; a
 * hangup before then leaves it never answered.
 */
public class Call {

    static final long ESTABLISH_DELAY_MS = 1500;

    private final String mCallId = UUID.randomUUID().toString();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CallListener> mListeners = new ArrayList<>();
    private CallState mState = CallState.INITIATING;
    private long mEstablishedAt = -1;
    private long mEstablishedTime;
    private long mEndedAt = -1;

    Call() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == CallState.INITIATING) {
                    mState = CallState.PROGRESSING;
                    for (CallListener listener : new ArrayList<>(mListeners)) {
                        listener.onCallProgressing(Call.this);
                    }
                }
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState == CallState.PROGRESSING) {
                    mState = CallState.ESTABLISHED;
                    mEstablishedAt = SystemClock.elapsedRealtime();
                    mEstablishedTime = System.currentTimeMillis() / 1000;
                    for (CallListener listener : new ArrayList<>(mListeners)) {
                        listener.onCallEstablished(Call.this);
                    }
                }
            }
        }, ESTABLISH_DELAY_MS);
    }

    public void addCallListener(CallListener listener) {
        mListeners.add(listener);
    }

    /** Ends the call; the listeners hear of it on the main looper. */
    public void hangup() {
        if (mState == CallState.ENDED) {
            return;
        }
        mState = CallState.ENDED;
        mEndedAt = SystemClock.elapsedRealtime();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallListener listener : new ArrayList<>(mListeners)) {
                    listener.onCallEnded(Call.this);
                }
            }
        });
    }

    public String getCallId() {
        return mCallId;
    }

    public CallState getState() {
        return mState;
    }

    /**
     * Always OUTGOING, since this stub only places calls.
     */
    public CallDirection getDirection() {
        return CallDirection.OUTGOING;
    }

    public CallDetails getDetails() {
        if (mEstablishedAt < 0) {
            return new CallDetails(0, 0);
        }
        long end = mEndedAt < 0 ? SystemClock.elapsedRealtime() : mEndedAt;
        return new CallDetails(mEstablishedTime, (int) ((end - mEstablishedAt) / 1000));
    }
}
