package com.torvidor.freedialer.registration.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.MainActivity;
import com.torvidor.freedialer.UI.activity.base.BaseActivity;
import com.torvidor.freedialer.registration.listener.RegistrationProgressListener;
import com.torvidor.freedialer.registration.listener.RequestsProgressListener;
import com.torvidor.freedialer.registration.ui.fragment.RegistrationFailedFragment;
import com.torvidor.freedialer.registration.ui.fragment.RegistrationFlashCallFragmentFirst;
import com.torvidor.freedialer.registration.ui.fragment.RegistrationFlashCallFragmentSecond;
import com.torvidor.freedialer.registration.ui.fragment.RegistrationSMSFragment;
import com.torvidor.freedialer.registration.ui.fragment.RegistrationSuccessFragment;
import com.torvidor.freedialer.utils.exception.DialerPermissionExceptionGroup;
import com.torvidor.freedialer.utils.permission.FreeDIalerPermissionUtils;

/**
 * Hosts the registration screens in one container and moves between them as they report. It
 * opens on the number screen and first asks the server whether this device is already known.
 */
public class RegistrationActivity extends BaseActivity implements RegistrationProgressListener,
        RequestsProgressListener {

    public static final String TAG = "RegistrationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        if (savedInstanceState == null) {
            showFragment(new RegistrationFlashCallFragmentFirst(), RegistrationFlashCallFragmentFirst.FRAGMENT_TAG);
        }
        try {
            FreeDIalerPermissionUtils.checkRequiredPermissionsRegistrationActivity(this);
        } catch (DialerPermissionExceptionGroup e) {
            showAllowPermissionDialog(e.getMissingPermissions());
        }
    }

    /**
     * The answer comes back through the number screen as onUserAlreadyRegistered or
     * onRegistrationFlowStartRequest.
     */
    @Override
    protected void onServiceInitiated() {
        mService.createAuthenticationRequest();
    }

    /**
     * Screens replace each other without a back stack: the dialogs the screens show pop their own
     * back stack entries, which would undo a screen change made while they close.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_registration_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onRegistrationFlowStartRequest() {
        // The number screen is already showing.
    }

    @Override
    public void onUserAlreadyRegistered() {
        startMainActivity();
    }

    @Override
    public void onRegistrationCredentialsEntered() {
        // The confirmation dialog is closed first. Closing pops its back stack entry, and a pop
        // that ran after the check had shown the failure dialog would remove that dialog too.
        DialogFragment confirmation = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("PhoneConfirmationDialogFragment");
        if (confirmation != null) {
            confirmation.dismiss();
        }
        // The screen change is queued before the check, so the screen is subscribed to the
        // statuses the check posts.
        showFragment(new RegistrationFlashCallFragmentSecond(), RegistrationFlashCallFragmentSecond.FRAGMENT_TAG);
        mService.initFlashCallVerification();
    }

    @Override
    public void onValidationFlashCallRequest(String cli) {
        // The flash call check reports its own outcome; no request takes the caller id.
    }

    @Override
    public void onAuthenticationRequestSent() {
        mService.createAuthenticationRequest();
    }

    @Override
    public void onFlashCallFailed() {
        showFragment(new RegistrationSMSFragment(), RegistrationSMSFragment.FRAGMENT_TAG);
    }

    @Override
    public void onRegistrationInit() {
        showFragment(new RegistrationFlashCallFragmentFirst(), RegistrationFlashCallFragmentFirst.FRAGMENT_TAG);
    }

    @Override
    public void onPhoneNumberEdit() {
        showFragment(new RegistrationFlashCallFragmentFirst(), RegistrationFlashCallFragmentFirst.FRAGMENT_TAG);
    }

    @Override
    public void onRegistrationSMSRequest() {
        mService.getSms();
    }

    @Override
    public void onValidationSMSRequest(String code) {
        mService.validateBySMS(code);
    }

    @Override
    public void onMessageFail() {
        showFragment(new RegistrationFailedFragment(), RegistrationFailedFragment.FRAGMENT_TAG);
    }

    @Override
    public void onMessageRetry() {
        showFragment(new RegistrationSMSFragment(), RegistrationSMSFragment.FRAGMENT_TAG);
    }

    @Override
    public void onRegistrationComplete() {
        showFragment(new RegistrationSuccessFragment(), RegistrationSuccessFragment.FRAGMENT_TAG);
    }

    @Override
    public void onRegistrationFinished() {
        startMainActivity();
    }
}
