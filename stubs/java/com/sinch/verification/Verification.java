/**
 * Stand-in for the Sinch verification SDK: a flash-call verification that verifies any number in
 * international form (+ and 8 to 15 digits) and refuses others; results come on the main looper.
 */
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;

public class Verification {

    private final String mPhoneNumber;
    private final VerificationListener mListener;

    Verification(String phoneNumberE164, VerificationListener listener) {
        mPhoneNumber = phoneNumberE164;
        mListener = listener;
    }

    public void initiate() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mPhoneNumber != null && mPhoneNumber.matches("\\+\\d{8,15}")) {
                    mListener.onInitiated();
                    mListener.onVerified();
                } else {
                    mListener.onInitiationFailed(new InvalidInputException("Invalid number: " + mPhoneNumber));
                }
            }
        });
    }
}
