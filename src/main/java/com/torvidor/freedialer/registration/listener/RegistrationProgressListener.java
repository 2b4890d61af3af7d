package com.torvidor.freedialer.registration.listener;

/**
 * Implemented by the registration host activity: each registration screen reports here how the
 * flow moves on.
 */
public interface RegistrationProgressListener {

    /** Number, calling code and country code are saved; verification can start. */
    void onRegistrationCredentialsEntered();

    /** The user accepted that the flash call failed; the SMS path follows. */
    void onFlashCallFailed();

    /** Registration starts again from the number screen. */
    void onRegistrationInit();

    /** The SMS code was refused or not entered in time. */
    void onMessageFail();

    /** A new SMS code is wanted after a failure. */
    void onMessageRetry();

    /** The user wants to change the number. */
    void onPhoneNumberEdit();

    /** The number is verified and the user registered. */
    void onRegistrationComplete();

    /** The success screen was tapped; registration is over. */
    void onRegistrationFinished();
}
