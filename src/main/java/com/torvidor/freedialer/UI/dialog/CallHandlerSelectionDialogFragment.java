package com.torvidor.freedialer.UI.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.data.enums.CallHandler;
import com.torvidor.freedialer.event.CallRateEvent;
import com.torvidor.freedialer.listener.FreeDialerDialogDismissListener;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lets the user call a contact with this app or with the phone's own dialer. The rate of the
 * number, requested just before the dialog opens, is shown when its CallRateEvent arrives.
 * Expects the {@link Contact} under {@link #CONTACT_EXTRA}; with {@link #USE_FAVOURITE_NUMBER}
 * set, the contact's favourite number (if any) is the one called. The host activity must
 * implement {@link FreeDialerDialogDismissListener}.
 */
public class CallHandlerSelectionDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "CallHandlerSelectionDialogFragment";
    public static final String CONTACT_EXTRA = "CallHandlerSelectionDialogFragment.CONTACT_EXTRA";
    public static final String USE_FAVOURITE_NUMBER = "CallHandlerSelectionDialogFragment.USE_FAVOURITE_NUMBER";

    private FreeDialerDialogDismissListener mFreeDialerDialogDismissListener;
    private Contact mContact;
    private AlertDialog mDialog;
    private String mRateText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFreeDialerDialogDismissListener = (FreeDialerDialogDismissListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContact = getArguments().getParcelable(CONTACT_EXTRA);
        PhoneNumber favouriteNumber = mContact.getFavouriteNumber();
        if (getArguments().getBoolean(USE_FAVOURITE_NUMBER) && favouriteNumber != null) {
            mContact.setPhoneNumberInfo(favouriteNumber);
        }
        // Registered before the rate request can be answered: the answer comes back through the
        // main looper after this fragment is created.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.call_handler_dialog_title)
                .setMessage(getCallMessage())
                .setPositiveButton(R.string.app_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host stores NATIVE when the phone's dialer is picked; this choice stores this app.
                        PreferencesManager.getInstance(getActivity()).setSelectedDefaultCaller(CallHandler.FREEDIALER);
                        mFreeDialerDialogDismissListener.onCallHandlerSelected(mContact);
                    }
                })
                .setNegativeButton(R.string.native_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFreeDialerDialogDismissListener.onNativeCallPressed(
                                CallHandlerSelectionDialogFragment.class, mContact);
                    }
                })
                .create();
        return mDialog;
    }

    /**
     * A failed fetch (rate -1 or 0) leaves the message without a rate.
     */
    @Subscribe
    public void onEvent(CallRateEvent callRateEvent) {
        if ("CallRateFetchSuceeded".equals(callRateEvent.getStatus())) {
            mRateText = getString(R.string.call_handler_dialog_rate, callRateEvent.getRate());
            if (mDialog != null) {
                mDialog.setMessage(getCallMessage());
            }
        }
    }

    private String getCallMessage() {
        String name = mContact.getDisplayName() != null ? mContact.getDisplayName() : "";
        String message = getString(R.string.call_handler_dialog_message, name, mContact.getSelectedPhoneNumber());
        return mRateText == null ? message : message + "\n" + mRateText;
    }
}
