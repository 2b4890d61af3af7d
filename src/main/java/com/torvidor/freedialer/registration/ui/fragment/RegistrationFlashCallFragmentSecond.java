/*
 * Waits for the flash-call verification result on the default EventBus and turns it into the next
 * registration step. A pending event starts a 30-second countdown, and when it expires, or a
 * failure event arrives, a non-cancelable failure dialog opens. A received call's CLI goes to the
 * activity for validation; success stops the countdown and, after 3 seconds, reports that the
 * authentication request was sent. The dialog's buttons either report the failed flash call or
 * restart registration. Pending network requests are cancelled on detach, or on pause once the
 * timer has finished.
 */
package com.torvidor.freedialer.registration.ui.fragment;

import raltetia.minimob.com.listener.OnDialogDismissListener;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.registration.dialog.PhoneConfirmationFailureDialog;
import com.torvidor.freedialer.registration.event.UserVerificationEvent;
import com.torvidor.freedialer.registration.listener.RegistrationProgressListener;
import com.torvidor.freedialer.registration.listener.RequestsProgressListener;
import com.torvidor.freedialer.server.RequestManager;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.utils.mixpanel.FreeDialerMixPanelUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationFlashCallFragmentSecond extends Fragment implements OnDialogDismissListener {

    public static final String FRAGMENT_TAG = "RegistrationFlashCallFragmentSecond";

    /**
     * Request code for the failure dialog's target fragment, distinct from the first step's 1.
     */
    private static final int DIALOG_FRAGMENT = 2;
    /**
     * In seconds, so it is multiplied by 1000: 3 becomes 3000 ms before the authentication step is
     * reported.
     */
    private static final int AUTH_REQUEST_INITIAL_DELAY = 3;

    /**
     * Created when the fragment is constructed, so the delayed runnable runs on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();

    private TextView mUserMsisdnTextView;

    private Context mContext;

    private String mUserMsisdn;

    private TelephonyManager mTelephonyManager;

    private RegistrationProgressListener mRegistrationProgressListener;

    private RequestManager mRequestManager;

    private CountDownTimer mCountDownTimer;
    /**
     * In seconds: 30 × 1000 gives a 30000 ms countdown with 1000 ms ticks.
     */
    private static final int TIMEOUT_DURATION = 30;

    private PreferencesManager mPreferencesManager;

    /**
     * True once the countdown has expired or a failure event has arrived; onPause uses it to
     * decide whether to stop work.
     */
    private boolean hasTimerFinished = false;

    /**
     * Set when the failure dialog could not be shown because the activity had saved its state;
     * onResume shows it then.
     */
    private boolean mFailureDialogPending = false;

    private EventBus mEventBus = EventBus.getDefault();

    private RequestsProgressListener mRequestsProgressListener;

    /**
     * Delivered from onResume until onDetach, including while paused; unknown statuses are
     * ignored.
     */
    @Subscribe
    public void onEvent(final UserVerificationEvent event) {
        String eventResult = event.getStatus();
        switch (eventResult) {
            case "FlashCallPending":
                initFlashCallCountdown();
                break;
            case "FlashCallFailure":
                hasTimerFinished = true;
                showPhoneFailureDialog();
                break;
            case "FlashCallReceived":
                mRequestsProgressListener.onValidationFlashCallRequest(event.getCli());
                break;
            case "FlashCallSuccess":
                stopFlashCallCountdown();
                // The activity hears about the successful verification only after the delay, not
                // at once.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mRequestsProgressListener.onAuthenticationRequestSent();
                    }
                }, AUTH_REQUEST_INITIAL_DELAY * 1000);  // delay in milliseconds.
                break;
            case "UserAlreadyRegistered":
                FreeDialerMixPanelUtil.TrackDataPoint(getActivity(), FreeDialerMixPanelUtil.TrackTypes.TrackFunnel, "Sinch validation", mPreferencesManager.getUserDeviceId());
                mRegistrationProgressListener.onRegistrationComplete();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flashcall_step2, container, false);
        mUserMsisdnTextView = (TextView) view.findViewById(R.id.user_msisdn_txt);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRequestManager = RequestManager.getInstance(mContext);
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mRequestsProgressListener = (RequestsProgressListener) getActivity();
        mUserMsisdn = mPreferencesManager.getUserMsisdn();
        // A stored number such as 004412345 is shown as +4412345; other forms are shown unchanged.
        if (mUserMsisdn.startsWith("00")) {
            mUserMsisdn = "+" + mUserMsisdn.substring(2);
        }
        mUserMsisdnTextView.setText(mUserMsisdn);
        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens only if not already registered, because onResume repeats while
        // unregistering happens only on detach.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        // The flag is cleared before showing, so a second failed commit can set it again for the
        // next resume.
        if (mFailureDialogPending) {
            mFailureDialogPending = false;
            showPhoneFailureDialog();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // All requests with this tag are cancelled so no result reaches a detached fragment.
        FreeDialerApplication.getInstance().cancelPendingRequests("FreeDialerApplication.Request");
        mEventBus.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the countdown is still running, pausing leaves it and its requests alive, so
        // returning within 30 seconds keeps the attempt going.
        if (hasTimerFinished) {
            stopFlashCallCountdown();
            FreeDialerApplication.getInstance().cancelPendingRequests("FreeDialerApplication.Request");
        }
    }

    private void initFlashCallCountdown() {
        // Each pending event builds and starts a new timer and stores it in mCountDownTimer.
        mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Every tick marks the timer as running, which keeps onPause from cancelling
                // requests mid-wait.
                hasTimerFinished = false;

            }

            public void onFinish() {
                hasTimerFinished = true;
                // Expiry and a failure event share this path, so the user sees the same dialog for
                // both.
                showPhoneFailureDialog();
            }
        };
        mCountDownTimer.start();
    }

    private void stopFlashCallCountdown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(mUserMsisdnTextView.getWindowToken(), 0);
    }

    /**
     * Without an activity there is no fragment manager, so the dialog is silently skipped.
     */
    private void showPhoneFailureDialog() {
        if (getActivity() != null) {
            try {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("PhoneConfirmationFailureDialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment newFragment = new PhoneConfirmationFailureDialog();
                Bundle b = new Bundle();
                // Only a leading international "00" prefix becomes "+"
                String formattedNumber = mUserMsisdn.startsWith("00") ? "+" + mUserMsisdn.substring(2) : mUserMsisdn;
                if (formattedNumber == null) {
                    formattedNumber = mUserMsisdn;
                }
                b.putString("phone", formattedNumber);
                newFragment.setArguments(b);
                newFragment.setTargetFragment(this, DIALOG_FRAGMENT);
                // Not cancelable, so the user must answer with one of the dialog's buttons, and
                // each leads to a different step.
                newFragment.setCancelable(false);
                newFragment.show(ft, "PhoneConfirmationFailureDialog");
            } catch (IllegalStateException ex) {
                // onSaveInstanceState might be called in the Android activity: shown on resume
                mFailureDialogPending = true;
            }
        }
    }


    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        // The positive answer reports the failed flash call to the activity.
        mRegistrationProgressListener.onFlashCallFailed();
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        // The negative answer sends the flow back to the start of registration.
        mRegistrationProgressListener.onRegistrationInit();
    }
}
