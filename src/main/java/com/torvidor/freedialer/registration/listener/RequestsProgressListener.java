package com.torvidor.freedialer.registration.listener;

/**
 * Implemented by the registration host activity: the registration screens ask it to send server
 * requests or report the outcome of the first authentication.
 */
public interface RequestsProgressListener {

    /** The server does not know this device: registration starts. */
    void onRegistrationFlowStartRequest();

    /** The server knows this device: registration is skipped. */
    void onUserAlreadyRegistered();

    /** A flash call arrived from the given caller id. */
    void onValidationFlashCallRequest(String cli);

    /** The flash call verified the number: authenticate now. */
    void onAuthenticationRequestSent();

    /** An SMS with a verification code is wanted. */
    void onRegistrationSMSRequest();

    /** The SMS code to validate. */
    void onValidationSMSRequest(String code);
}
