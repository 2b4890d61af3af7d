/*
 * Shows a single-choice dialog listing one contact's phone numbers and reports the chosen number
 * to the hosting activity. onCreate reads the Contact from the arguments. onCreateDialog turns
 * each of its numbers into a two-line row: the number with a country code inserted, then the type
 * label. selectItemListener records the tapped row in selectedPosition, and OK passes that row's
 * getOriginalNumber value, not the displayed text, to the listener taken from the activity in
 * onAttach. Cancel reports the negative press with this class as identifier.
 */
package com.torvidor.freedialer.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.adapter.ContactDetailAdapter;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.listener.FreeDialerDialogDismissListener;
import com.torvidor.freedialer.utils.FreeDialerUtils;

import java.util.ArrayList;

/**
 * Use this class as a dialog fragment, and show the Dialog.
 * Expects a {@link Contact} in the arguments under {@link #CONTACT_EXTRA}.
 */

public class PhoneNumberDialogFragment extends DialogFragment {
    public static final String PHONENUMBER_LIST_EXTRA = "phoneNumberExtra";
    public static final String FRAGMENT_TAG = "PhoneNumberDialogFragment";
    public static final String CONTACT_EXTRA = "contactExtra";
    /**
     * Starts as an empty list, so if onCreate fails to read a contact, onCreateDialog still has a
     * list to iterate; otherwise it is replaced by the contact's own list.
     */
    private ArrayList<PhoneNumber> mPhoneNumberList;
    private ContactDetailAdapter mAdapter;
    private FreeDialerDialogDismissListener mFreeDialerDialogDismissListener;
    private Contact mContact;
    /**
     * Index into mPhoneNumberList of the checked row; it starts at 0 to match the item checked by
     * setSingleChoiceItems, so pressing OK without tapping picks the first number.
     */
    private int selectedPosition = 0;
    private Button positiveBtn, negativeBtn;

    public PhoneNumberDialogFragment() {
        mPhoneNumberList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument bundle or contact is caught and printed here, leaving
        // mPhoneNumberList as the empty list from the constructor.
        try {
            final Bundle args = getArguments();
            mContact = args.getParcelable(CONTACT_EXTRA);
            mPhoneNumberList = mContact.getPhoneNumberList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        ArrayList<String> phoneRows = new ArrayList<String>();

        for (PhoneNumber phoneNumber : mPhoneNumberList) {
            String phone = phoneNumber.getFormattedNumber();
            phone = FreeDialerUtils.insertCountryCodeToPhoneNumber(getActivity(), phone);
            // Each row ends up as the prefixed number, a line break, then the type label in
            // parentheses, so the type shows on a second line under the number.
            phone = phone + "\n(" + FreeDialerUtils.getPhoneType(getContext(), phoneNumber.getNumberType()) + ")";
            phoneRows.add(phone);
        }
        CharSequence phoneList[] = phoneRows.toArray(new CharSequence[phoneRows.size()]);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The checked index 0 passed here is kept in step with the initial selectedPosition.
        builder.setSingleChoiceItems(phoneList, 0, selectItemListener);
        builder.setTitle(getResources().getString(R.string.phone_number_dialog_fragment_title2))
                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PhoneNumber selectedNumber = mPhoneNumberList.get(selectedPosition);
                        String phoneNumber = selectedNumber.getOriginalNumber();
                        mFreeDialerDialogDismissListener.onFavouriteNumberSelected(phoneNumber);
                    }
                });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                mFreeDialerDialogDismissListener.onDialogNegativeDialogPressed(PhoneNumberDialogFragment.class);
            }
        });

        AlertDialog dialog = builder.create();
        // The buttons are fetched only after show, because show is what builds the dialog's views
        // that getButton reads.
        dialog.show();
        // A tap outside the dialog does not dismiss it, so it closes through its buttons or a
        // cancel such as back.
        dialog.setCanceledOnTouchOutside(false);
        positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        return dialog;
    }

    DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the row index, which lines up with mPhoneNumberList because the rows were
            // built from it in the same order.
            selectedPosition = which;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement FreeDialerDialogDismissListener, otherwise this cast
        // throws ClassCastException at attach time.
        mFreeDialerDialogDismissListener = (FreeDialerDialogDismissListener) getActivity();
    }


}
