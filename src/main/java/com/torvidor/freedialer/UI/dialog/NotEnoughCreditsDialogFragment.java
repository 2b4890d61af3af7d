/*
 * Each of the three buttons reports to the host activity, which is cast to the listener in
 * onAttach. Every callback passes this class, so a host that serves several dialogs can tell which
 * one sent it. Only the native-call choice carries the contact, read from the arguments when the
 * dialog is built; the host decides what earning or buying credits opens.
 */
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

/**
 * Shown when the credits don't cover a call: offers to earn credits, to buy credits, or to call
 * with the phone's own dialer. Expects the {@link Contact} being called in the arguments under
 * {@link #CONTACT_EXTRA}; the host activity must implement {@link NotEnoughCreditsInterface}.
 */
public class NotEnoughCreditsDialogFragment extends DialogFragment {

    /**
     * The dialogClass argument lets one host share these callbacks; MainActivity gets
     * onNativeCallPressed both from here and from CallHandlerSelectionDialogFragment.
     */
    public interface NotEnoughCreditsInterface {
        void onEarnCreditsPressed(Class dialogClass);

        void onBuyCreditsPressed(Class dialogClass);

        void onNativeCallPressed(Class dialogClass, Contact selectedContact);
    }

    /**
     * The key every caller uses, spelling included.
     */
    public static final String CONTACT_EXTRA = "NotEnoughCredtisContactExtra";

    /**
     * Set in onAttach; if the host doesn't implement the interface, the cast throws
     * ClassCastException there.
     */
    private NotEnoughCreditsInterface mNotEnoughCreditsInterface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mNotEnoughCreditsInterface = (NotEnoughCreditsInterface) getActivity();
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the native-call listener can capture it; the fragment keeps its arguments, so a
        // dialog rebuilt after rotation reads the same contact.
        final Contact contact = getArguments().getParcelable(CONTACT_EXTRA);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.not_enough_credits_dialog_title)
                .setMessage(R.string.not_enough_credits_dialog_message)
                .setPositiveButton(R.string.not_enough_credits_dialog_earn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Earn and buy need no contact; the host opens the offer wall or the
                        // store.
                        mNotEnoughCreditsInterface.onEarnCreditsPressed(NotEnoughCreditsDialogFragment.class);
                    }
                })
                .setNeutralButton(R.string.not_enough_credits_dialog_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNotEnoughCreditsInterface.onBuyCreditsPressed(NotEnoughCreditsDialogFragment.class);
                    }
                })
                .setNegativeButton(R.string.native_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The contact goes back with the click so the host can place the call
                        // through the phone's dialer.
                        mNotEnoughCreditsInterface.onNativeCallPressed(NotEnoughCreditsDialogFragment.class, contact);
                    }
                })
                .create();
    }
}
