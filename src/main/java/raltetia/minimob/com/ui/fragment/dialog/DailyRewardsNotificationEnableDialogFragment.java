/*
 * Asks the user whether to turn on daily reward notifications, in an AlertDialog with a custom
 * layout and OK and Cancel buttons. onCreate reads the theme colour from the arguments set by
 * newInstance and takes the OnDialogDismissListener from the target fragment, both before
 * onCreateDialog builds the view. Each button reports this class to the listener: the positive one
 * through onDialogPositiveButtonPressed and the negative one through
 * onDialogNegativeButtonPressed.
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

public class DailyRewardsNotificationEnableDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = DailyRewardsNotificationEnableDialogFragment.class.getSimpleName();

    /**
     * The -1 start value is replaced in onCreate by the argument; -1 in the argument means no
     * theme colour.
     */
    private int mThemeColor = -1;
    /**
     * Assigned only when a theme colour is applied.
     */
    private Button positiveBtn, negativeBtn;
    private OnDialogDismissListener mOnDialogDismissListener;

    private TextView mTitleTextView;
    private View mDividerView;
    private ImageView mImageView;

    public static DailyRewardsNotificationEnableDialogFragment newInstance(int themeColor) {
        DailyRewardsNotificationEnableDialogFragment fragment = new DailyRewardsNotificationEnableDialogFragment();
        Bundle args = new Bundle();
        args.putInt("themeColor", themeColor);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThemeColor = getArguments().getInt("themeColor");
        try {
            // The target fragment must implement OnDialogDismissListener; otherwise the exception
            // is printed and the listener stays null.
            mOnDialogDismissListener = (OnDialogDismissListener) getTargetFragment();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_daily_rewards_notification_enable, null);

        mTitleTextView = (TextView) view.findViewById(R.id.dialog_daily_rewards_notifications_enable_title_txt);
        mDividerView = view.findViewById(R.id.dialog_daily_rewards_notifications_enable_divider);
        mImageView = (ImageView) view.findViewById(R.id.dialog_daily_rewards_notifications_enable_image);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Add the buttons
        builder.setPositiveButton(getResources().getString(R.string.dialog_daily_rewards_notification_enable_positive_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mOnDialogDismissListener.onDialogPositiveButtonPressed(DailyRewardsNotificationEnableDialogFragment.class);
                        // Calls the listener first, then dismisses through the fragment, so the
                        // DialogFragment is removed as well as the dialog.
                        dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancels the dialog before telling the listener, the reverse of the order used by
                // the positive button.
                DailyRewardsNotificationEnableDialogFragment.this.getDialog().cancel();
                mOnDialogDismissListener.onDialogNegativeButtonPressed(DailyRewardsNotificationEnableDialogFragment.class);
            }
        });

        AlertDialog dialog = builder.create();
        // Shown before colouring because getButton returns the buttons only after show.
        dialog.show();

        //Set theme color if it's available
        if (mThemeColor != -1) {
            mTitleTextView.setTextColor(mThemeColor);
            mDividerView.setBackgroundColor(mThemeColor);
            mImageView.setColorFilter(mThemeColor);
            positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveBtn.setTextColor(mThemeColor);
            negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeBtn.setTextColor(mThemeColor);
        }

        return dialog;
    }
}
