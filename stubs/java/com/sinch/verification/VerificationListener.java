/** Stand-in for the Sinch verification SDK: verification callbacks. */
package com.sinch.verification;

public interface VerificationListener {

    void onInitiated();

    void onInitiationFailed(Exception e);

    void onVerified();

    void onVerificationFailed(Exception e);
}
