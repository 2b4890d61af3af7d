/*
 * Tells the user that an offer is unavailable, in a plain AlertDialog whose message is tinted with
 * the theme colour passed to newInstance. Unlike the layout-based dialogs, it sets only a message
 * and one dismiss button, uses no listener and does not show the dialog itself.
 */
package raltetia.minimob.com.ui.fragment.dialog;

import raltetia.minimob.com.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class OfferNotAvailableDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "OfferNotAvailableDialog";
    private int mThemeColor;

    public static OfferNotAvailableDialogFragment newInstance(int themeColor) {
        OfferNotAvailableDialogFragment fragment = new OfferNotAvailableDialogFragment();
        Bundle args = new Bundle();
        args.putInt("themeColor", themeColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A -1 here leaves the message in the default colour.
        mThemeColor = getArguments().getInt("themeColor");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Set theme color if it's available
        SpannableString messageSpan = new SpannableString(getActivity().getString(R.string.raltetia_offer_unavailable));
        if (mThemeColor != -1) {
            ForegroundColorSpan fcs = new ForegroundColorSpan(mThemeColor);
            // One ForegroundColorSpan covers every character, from 0 to the string's length, so
            // the whole message takes the colour.
            messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageSpan);

        // The button keeps its default colour; only the message is tinted.
        builder.setPositiveButton(
                getActivity().getString(R.string.raltetia_offer_unavailable_dismiss),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
