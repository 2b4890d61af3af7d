/** Stand-in for the Sinch calling SDK: places outgoing phone calls. */
package com.sinch.android.rtc.calling;

public class CallClient {

    public Call callPhoneNumber(String phoneNumber) {
        return new Call();
    }
}
