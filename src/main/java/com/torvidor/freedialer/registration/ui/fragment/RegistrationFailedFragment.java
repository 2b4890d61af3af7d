/*
 * Shows the registration-failed screen with the saved number as a hint, and hands the user's
 * choice back to the hosting activity. Views are looked up in onCreateView and wired in
 * onActivityCreated, once the activity exists. Retry goes to onMessageRetry, and tapping the
 * number text or the edit button goes to onPhoneNumberEdit.
 */
package com.torvidor.freedialer.registration.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.registration.listener.RegistrationProgressListener;
import com.torvidor.freedialer.utils.PreferencesManager;

public class RegistrationFailedFragment extends RegistrationBaseFragment {

    public static final String FRAGMENT_TAG = "RegistrationFailedFragment";

    private TextView mPhoneTxt;

    private Button mRetryBtn;

    private ImageButton mEditNumberBtn;

    private RegistrationProgressListener mRegistrationProgressListener;

    private String mUserMsisdn;

    private PreferencesManager mPreferencesManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, because the fragment manager adds the returned
        // view to the container itself.
        View view = inflater.inflate(R.layout.fragment_registration_failed, container, false);
        mPhoneTxt = (TextView) view.findViewById(R.id.registration_failed_phone_txt);
        mRetryBtn = (Button) view.findViewById(R.id.registration_failed_retry_btn);
        mEditNumberBtn = (ImageButton) view.findViewById(R.id.registration_failed_edit_number_btn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPreferencesManager = PreferencesManager.getInstance(getActivity());
        // The saved number and country code are only shown as a hint, so the text field stays
        // visually empty.
        mPhoneTxt.setHint(getInternationalFormattedNumber(mPreferencesManager.getUserMsisdn(), mPreferencesManager.getUserCountryCode()));
        // The hosting activity must implement RegistrationProgressListener, or this cast throws
        // ClassCastException.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mRetryBtn.setOnClickListener(setupRetryBtnOnClickListener());
        // The phone text and the pencil button get separate listener instances with the same
        // behaviour, so tapping the number also starts editing.
        mPhoneTxt.setOnClickListener(setupEditNumberBtnOnClickListener());
        mEditNumberBtn.setOnClickListener(setupEditNumberBtnOnClickListener());
        // This runs after the view is attached, so mPhoneTxt has a window token for the input
        // manager to close the keyboard against.
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mPhoneTxt.getWindowToken(), 0);
    }

    private View.OnClickListener setupRetryBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegistrationProgressListener.onMessageRetry();
            }
        };
    }

    private View.OnClickListener setupEditNumberBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegistrationProgressListener.onPhoneNumberEdit();
            }
        };
    }

}
