/*
 * Shows the confirmation after a daily reward is submitted, as a custom layout inside an
 * AlertDialog with a single OK button. newInstance stores the theme colour in the arguments, and
 * onCreate reads it back together with the target fragment as the OnDialogDismissListener. The OK
 * button reports this class to that listener and then dismisses the dialog.
 */
package raltetia.minimob.com.ui.fragment.dialog;

import raltetia.minimob.com.R;
import raltetia.minimob.com.listener.OnDialogDismissListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DailyRewardSubmittedDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = DailyRewardSubmittedDialogFragment.class.getSimpleName();

    private int mThemeColor;
    private OnDialogDismissListener mOnDialogDismissListener;

    public static DailyRewardSubmittedDialogFragment newInstance(int themeColor) {
        DailyRewardSubmittedDialogFragment fragment = new DailyRewardSubmittedDialogFragment();
        Bundle args = new Bundle();
        args.putInt("themeColor", themeColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A colour of -1 means none was given, and the layout keeps its own colours.
        mThemeColor = getArguments().getInt("themeColor");
        try {
            // The caller must set a target fragment that implements OnDialogDismissListener. A
            // wrong type is only printed, which leaves the listener null when OK is clicked.
            mOnDialogDismissListener = (OnDialogDismissListener) getTargetFragment();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog hosts the view.
        View view = inflater.inflate(R.layout.dialog_daily_rewards_submitted, null);
        TextView dialogTitleTextView = (TextView) view.findViewById(R.id.dialog_daily_rewards_submitted_title);
        View dividerView = view.findViewById(R.id.dialog_daily_rewards_submitted_divider);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_daily_rewards_submitted_image);
        TextView messageTextView = (TextView) view.findViewById(R.id.dialog_daily_rewards_submitted_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Add the buttons
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mOnDialogDismissListener.onDialogPositiveButtonPressed(DailyRewardSubmittedDialogFragment.class);
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // Shown here because getButton returns null until the dialog has been shown, and the OK
        // button is coloured below.
        dialog.show();

        //Set theme color if it's available
        if (mThemeColor != -1) {
            dialogTitleTextView.setTextColor(mThemeColor);
            dividerView.setBackgroundColor(mThemeColor);
            imageView.setColorFilter(mThemeColor);
            messageTextView.setTextColor(mThemeColor);
            Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveBtn.setTextColor(mThemeColor);
        }

        return dialog;
    }
}
