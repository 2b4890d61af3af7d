/*
 * Runs the SMS verification step of registration: on start it asks the host activity to send a
 * registration SMS and starts a 45-second countdown, then waits for a code typed by the user or
 * delivered as a UserVerificationEvent on the default EventBus. Every code, whatever its source,
 * goes to the host's RequestsProgressListener for validation, and the outcome returns as another
 * event that either completes registration or reports failure through
 * RegistrationProgressListener. Two persisted PreferencesManager flags (validation pending, SMS
 * failed) plus the in-memory isCountDownTimerRunning decide whether a resumed fragment restarts
 * the countdown.
 */
package com.torvidor.freedialer.registration.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.registration.event.UserVerificationEvent;
import com.torvidor.freedialer.registration.listener.RegistrationProgressListener;
import com.torvidor.freedialer.registration.listener.RequestsProgressListener;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.utils.mixpanel.FreeDialerMixPanelUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationSMSFragment extends Fragment {

    public static final String FRAGMENT_TAG = "RegistrationSMSFragment";

    /**
     * Countdown length in seconds; it is multiplied by 1000 when the timer is built.
     */
    private static final int TIMEOUT_DURATION = 45;
    private EditText mPinCodeEditText;
    private Button mVerifyPinButton;
    /**
     * Events arrive only between onResume and onPause, where the fragment registers with and
     * unregisters from this bus.
     */
    private EventBus eventBus = EventBus.getDefault();
    private RegistrationProgressListener mRegistrationProgressListener;
    private RequestsProgressListener mRequestsProgressListener;
    private String mSmsVerificationCode;
    private PreferencesManager mPreferencesManager;
    private CountDownTimer mCountDownTimer;
    /**
     * True from initRegistrationCountDown until the timer finishes or is cancelled; onResume reads
     * it so it does not start a second timer.
     */
    private boolean isCountDownTimerRunning = false;
    /**
     * Set to the host activity in onActivityCreated and used for toasts and the input method
     * service.
     */
    private Context mContext;
    private TextView mCountDownTextView;

    /**
     * Called by EventBus for each posted UserVerificationEvent while registered; it dispatches on
     * the status string, and unknown statuses fall to the default branch and are ignored.
     */
    @Subscribe
    public void onEvent(UserVerificationEvent event) {
        switch (event.getStatus()) {
            case "SmsReceived":
                // A code delivered by SMS is shown in the field and sent for validation at once,
                // without waiting for the user to press verify.
                mPinCodeEditText.setText(event.getSmsVerificationCode());

                mSmsVerificationCode = event.getSmsVerificationCode();

                mRequestsProgressListener.onValidationSMSRequest(mSmsVerificationCode);
                break;

            case "SmsSuccess":
                // Validation succeeded: the keyboard is closed, the funnel step is tracked with
                // the stored device id, and the host is told to move on.
                hideSoftKeyboard();

                FreeDialerMixPanelUtil.TrackDataPoint(getActivity(),
                        FreeDialerMixPanelUtil.TrackTypes.TrackFunnel,
                        "SMS validation",
                        mPreferencesManager.getUserDeviceId());

                mRegistrationProgressListener.onRegistrationComplete();

                break;


            case "SmsFailure":

                // Clears the rejected code so the user can enter a new one.
                mPinCodeEditText.setText("");

                mRegistrationProgressListener.onMessageFail();
                break;

            case "SmsVerificationCodeSent":

                // Once the code has been sent the timeout no longer applies, so the countdown is
                // cancelled and the pending flag cleared before the code is validated.
                stopRegistrationCountDown();

                mPreferencesManager.setRegistrationCodeValidationPending(false);

                mPinCodeEditText.setText(event.getSmsVerificationCode());

                mSmsVerificationCode = event.getSmsVerificationCode();

                Toast.makeText(mContext,
                        getResources().getString(R.string.registration_sms_message_sent_toast),
                        Toast.LENGTH_LONG)
                        .show();

                mRequestsProgressListener.onValidationSMSRequest(mSmsVerificationCode);
                break;

            default:
                break;
        }

    }

    public RegistrationSMSFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views are looked up here; listeners are attached in onActivityCreated, once the
        // host activity is available.
        View view = inflater.inflate(R.layout.fragment_registration_sms, container, false);

        mPinCodeEditText = (EditText) view.findViewById(R.id.registration_sms_code_editTxt);
        mCountDownTextView = (TextView) view.findViewById(R.id.registration_sms_countdown_txt);
        mVerifyPinButton = (Button) view.findViewById(R.id.verify_pin_btn);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();

        mPreferencesManager = PreferencesManager.getInstance(mContext);


        // Both casts throw ClassCastException if the host activity does not implement the matching
        // listener interface.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();

        mRequestsProgressListener = (RequestsProgressListener) getActivity();

        mPinCodeEditText.requestFocus();
        showSoftKeyboard();

        mPinCodeEditText.addTextChangedListener(setUpTextWatcher());

        mPinCodeEditText.setOnEditorActionListener(setupOnEditorActionListener());

        mVerifyPinButton.setOnClickListener(setupVerifyButtonOnClickListener());

        // Request a new code unless a validation is pending with the timer still running
        if (!mPreferencesManager.isRegistrationCodeValidationPending() ||
                mPreferencesManager.didRegistrationSmsFail() || !isCountDownTimerRunning) {
            // Asks the host to send the SMS, then starts the timeout; starting the timer sets
            // isCountDownTimerRunning, so the onResume that follows does not start another one.
            sendRegistrationRequest();
            initRegistrationCountDown();

        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events are handled only while the
        // fragment is in the foreground.
        eventBus.register(this);

        // onPause cancels the timer, so on return it is restarted for a fresh 45 seconds, but only
        // while no validation is pending or the last SMS attempt failed; unlike onActivityCreated,
        // no new SMS is requested here.
        if (!isCountDownTimerRunning) {
            if (!mPreferencesManager.isRegistrationCodeValidationPending() ||
                    mPreferencesManager.didRegistrationSmsFail()) {
                initRegistrationCountDown();
                showSoftKeyboard();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        eventBus.unregister(this);
        // Leaving the screen cancels the countdown and drops queued network requests carrying this
        // tag, so no timeout or response is handled while paused.
        stopRegistrationCountDown();
        FreeDialerApplication.getInstance().cancelPendingRequests("FreeDialerApplication.Request");

    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPinCodeEditText, InputMethodManager.SHOW_IMPLICIT);

    }

    private void initRegistrationCountDown() {

        // Ticks once per second for 45 seconds; each tick shows the remaining whole seconds, e.g.
        // 44999 ms left shows 44.
        mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000L, 1000L) {

            public void onTick(long millisUntilFinished) {
                Log.d("TIME", String.valueOf(millisUntilFinished / 1000));

                mCountDownTextView.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {

                // getResources() needs the fragment to be attached, so the toast is skipped once
                // it has been removed.
                if (isAdded()) {
                    // Showing timeout alert
                    Toast.makeText(mContext,
                            getResources().getString(R.string.registration_time_out_alert),
                            Toast.LENGTH_SHORT)
                            .show();
                }

                isCountDownTimerRunning = false;

                // A timeout marks the SMS as failed and the validation as pending, which makes a
                // later onResume start a new countdown, and then tells the host.
                mPreferencesManager.setRegistrationSmsFailed(true);

                mPreferencesManager.setRegistrationCodeValidationPending(true);

                mRegistrationProgressListener.onMessageFail();
            }
        };
        isCountDownTimerRunning = true;
        mCountDownTimer.start();

    }

    private void stopRegistrationCountDown() {

        // The timer exists only after initRegistrationCountDown has run at least once.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isCountDownTimerRunning = false;
        }
    }

    private void handleNextAction() {
        // Shared by the verify button and the keyboard's Next and Done actions.
        String enteredCode = mPinCodeEditText.getText().toString();

        // Accepts any text containing at least one digit and sends it unchanged, e.g. "12a" is
        // sent as "12a"; "" or "ab" only shows a toast.
        if (!enteredCode.isEmpty()
                && !enteredCode.replaceAll("[^\\d]", "").isEmpty()) {

            mRequestsProgressListener.onValidationSMSRequest(enteredCode);
        } else {
            Toast.makeText(mContext,
                    getResources().getString(R.string.registration_code_entered_alert),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void sendRegistrationRequest() {

        mRequestsProgressListener.onRegistrationSMSRequest();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPinCodeEditText.getWindowToken(), 0);
    }


    private TextView.OnEditorActionListener setupOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean keyHandled = false;


                // Masking keeps only the action bits so IME option flags in actionId do not hide
                // Next or Done; returning true consumes those two, and other actions fall through
                // to default handling.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        handleNextAction();
                        keyHandled = true;
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        handleNextAction();
                        keyHandled = true;
                        break;
                }
                return keyHandled;
            }
        };
    }

    private View.OnClickListener setupVerifyButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNextAction();
            }
        };
    }

    private View.OnClickListener setupSkipButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the same state changes as a timeout (failed and pending flags, then
                // onMessageFail) but shows no toast.
                isCountDownTimerRunning = false;

                mPreferencesManager.setRegistrationSmsFailed(true);

                mPreferencesManager.setRegistrationCodeValidationPending(true);

                mRegistrationProgressListener.onMessageFail();
            }
        };
    }

    private TextWatcher setUpTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }
}
