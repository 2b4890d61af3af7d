/** Stand-in for the Sinch calling SDK: incoming call callback. */
package com.sinch.android.rtc.calling;

public interface CallClientListener {

    void onIncomingCall(CallClient callClient, Call call);
}
