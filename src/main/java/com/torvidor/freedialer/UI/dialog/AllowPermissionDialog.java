package com.torvidor.freedialer.UI.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.torvidor.freedialer.R;

/**
 * Explains why the app needs the permissions it was denied. Allow hands the denied permissions
 * back to the host activity, which asks for them; Deny only tells the host.
 * Expects the denied permissions in the arguments under {@link #DENIED_PERMISSIONS_EXTRA}; the
 * host activity must implement {@link AllowPermissionListener}.
 */
public class AllowPermissionDialog extends DialogFragment {

    public interface AllowPermissionListener {
        void onPermissionDialogDeniedPressed();

        void onPermissionDialogAllowedPressed(String[] deniedPermissions);
    }

    public static final String FRAGMENT_TAG = "AllowPermissionDialog.FRAGMENT_TAG";
    public static final String DENIED_PERMISSIONS_EXTRA = "AllowPermissionDialog.DENIED_PERMISSIONS_EXTRA";

    private AllowPermissionListener mAllowPermissionListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAllowPermissionListener = (AllowPermissionListener) getActivity();
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] deniedPermissions = getArguments().getStringArray(DENIED_PERMISSIONS_EXTRA);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.allow_permission_dialog_title)
                .setMessage(getString(R.string.allow_permission_dialog_message, getString(R.string.app_name)))
                .setPositiveButton(R.string.allow_permission_dialog_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAllowPermissionListener.onPermissionDialogAllowedPressed(deniedPermissions);
                    }
                })
                .setNegativeButton(R.string.allow_permission_dialog_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAllowPermissionListener.onPermissionDialogDeniedPressed();
                    }
                })
                .create();
    }
}
