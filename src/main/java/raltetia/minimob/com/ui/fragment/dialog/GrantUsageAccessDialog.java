/*
 * Builds an AlertDialog from a custom layout whose message is a string resource with the app name
 * inserted and rendered as HTML. OK tries to open the system usage access settings in a new task
 * and, if no activity handles that, records the failure in RalteTiaConfig; Cancel just dismisses.
 * The config is fetched at the start of onCreateDialog and kept in a field so that the click
 * listener can use it later.
 */
package raltetia.minimob.com.ui.fragment.dialog;

import raltetia.minimob.com.R;
import raltetia.minimob.com.util.RalteTiaConfig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Explains why usage access is needed and opens the system Usage Access settings. Unlike the other
 * dialogs it takes no arguments. It reads the theme colour from RalteTiaConfig each time it is
 * built.
 */
public class GrantUsageAccessDialog extends DialogFragment {

    /**
     * A fixed string, not the class's simple name as the other dialogs use.
     */
    public static final String DIALOG_TAG = "UsageStatisticsConfirmDialog";

    private TextView mMessageTextView;
    private TextView mTitleTextView;

    private View mDividerView;
    private Button mPositiveBtn, mNegativeBtn;
    private ImageView mImageView;
    /**
     * Set in onCreateDialog, so it is valid only once the dialog has been built; the OK listener
     * reads it.
     */
    private RalteTiaConfig sRalteTiaConfig;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        sRalteTiaConfig = RalteTiaConfig.getInstance(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_grant_usage_access, null);
        mMessageTextView = (TextView) view.findViewById(R.id.dialog_grant_access_text);
        mTitleTextView = (TextView) view.findViewById(R.id.dialog_grant_access_title);
        mImageView = (ImageView) view.findViewById(R.id.dialog_grant_access_img);
        mDividerView = view.findViewById(R.id.dialog_grant_access_divider);

        // String.format places the app name into the resource text, and Html.fromHtml turns its
        // markup into styled spans.
        Spanned messageSpan = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.dialog_grant_access_text),
                getActivity().getResources().getString(R.string.app_name)));
        mMessageTextView.setText(messageSpan);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Add the buttons
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // When no activity handles ACTION_USAGE_ACCESS_SETTINGS, startActivity
                            // throws ActivityNotFoundException, which the catch below handles.
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            //Remember that usage access could not be enabled from the system settings
                            sRalteTiaConfig.setAppUsageEnablingFailed(true);
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // Shown before getButton, which returns null until then; the buttons are fetched even when
        // no colour is applied.
        dialog.show();
        //Set theme color if it's available
        mPositiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mNegativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // A value of -1 means no theme colour is set, and the layout then keeps its own colours.
        if (sRalteTiaConfig.getThemeColor() != -1) {
            mPositiveBtn.setTextColor(sRalteTiaConfig.getThemeColor());
            mNegativeBtn.setTextColor(sRalteTiaConfig.getThemeColor());

            mImageView.setColorFilter(sRalteTiaConfig.getThemeColor());
            mDividerView.setBackgroundColor(sRalteTiaConfig.getThemeColor());
            mTitleTextView.setTextColor(sRalteTiaConfig.getThemeColor());
            mMessageTextView.setTextColor(sRalteTiaConfig.getThemeColor());
        }

        return dialog;
    }
}
