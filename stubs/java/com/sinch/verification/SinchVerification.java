/** Stand-in for the Sinch verification SDK: config builder and flash-call verifications. */
package com.sinch.verification;

public class SinchVerification {

    public static Config.Builder config() {
        return new Config.Builder();
    }

    public static Verification createFlashCallVerification(Config config, String phoneNumberE164,
                                                           String custom, VerificationListener listener) {
        return new Verification(phoneNumberE164, listener);
    }
}
