package com.torvidor.freedialer.registration.event;

/**
 * Posted on the default EventBus with the status of a verification or authentication step, e.g.
 * "FlashCallSuccess", "SmsFailure" or "UserAlreadyRegistered".
 */
public class UserVerificationEvent {

    private String mStatus;

    private String mCli;

    private String mSmsVerificationCode;

    public UserVerificationEvent(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    /** The caller id of a received flash call ("FlashCallReceived"). */
    public String getCli() {
        return mCli;
    }

    /** The code of a received SMS ("SmsReceived", "SmsVerificationCodeSent"). */
    public String getSmsVerificationCode() {
        return mSmsVerificationCode;
    }
}
