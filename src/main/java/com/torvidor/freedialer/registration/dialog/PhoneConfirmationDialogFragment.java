/*
 * Builds a two-button AlertDialog from string resources, with the number formatted into its
 * message. Each button forwards the choice to the target fragment and passes this class along, so
 * a listener that serves several dialogs can tell which one answered. RegistrationActivity finds
 * this dialog by the tag "PhoneConfirmationDialogFragment" to dismiss it, so the dialog has to be
 * shown under that tag.
 */
package com.torvidor.freedialer.registration.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.torvidor.freedialer.R;

import raltetia.minimob.com.listener.OnDialogDismissListener;

/**
 * Asks the user to confirm the number under the "phone" argument. The answer goes to the target
 * fragment, which must implement OnDialogDismissListener.
 */
public class PhoneConfirmationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null unless a Bundle was set before showing, so this line throws
        // without one.
        String phone = getArguments().getString("phone");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.phone_confirmation_dialog_title)
                .setMessage(getString(R.string.phone_confirmation_dialog_message, phone))
                .setPositiveButton(R.string.phone_confirmation_dialog_positive, new DialogInterface.OnClickListener() {
                    // The target fragment must be set with setTargetFragment, or this call throws.
                    // AlertDialog closes itself after the click.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnDialogDismissListener) getTargetFragment())
                                .onDialogPositiveButtonPressed(PhoneConfirmationDialogFragment.class);
                    }
                })
                .setNegativeButton(R.string.phone_confirmation_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnDialogDismissListener) getTargetFragment())
                                .onDialogNegativeButtonPressed(PhoneConfirmationDialogFragment.class);
                    }
                })
                .create();
    }
}
