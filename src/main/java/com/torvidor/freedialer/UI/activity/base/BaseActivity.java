/*
 * Subclasses must call super.onCreate so the binding starts, and super.onDestroy so it ends. Until
 * the connection arrives, mService is null, so a subclass should touch it only from
 * onServiceInitiated or later. The permission flow runs showAllowPermissionDialog, then the
 * dialog's allow button, then onPermissionDialogAllowedPressed, which asks the system for the
 * permissions.
 */
package com.torvidor.freedialer.UI.activity.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.torvidor.freedialer.UI.dialog.AllowPermissionDialog;
import com.torvidor.freedialer.service.RequestsHandlingService;

/**
 * Binds RequestsHandlingService for the activity's lifetime. mService is null until the binding
 * is made; onServiceInitiated is called once it is. Also asks for missing permissions through
 * AllowPermissionDialog.
 */
public abstract class BaseActivity extends AppCompatActivity implements AllowPermissionDialog.AllowPermissionListener {

    /**
     * Tags the permission request made here, so onRequestPermissionsResult can recognise its
     * answer.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    protected RequestsHandlingService mService;

    /**
     * True only when bindService succeeded, so onDestroy unbinds only a binding that exists;
     * unbinding an unknown connection throws IllegalArgumentException.
     */
    private boolean mBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assigned before the callback so that onServiceInitiated can use mService at once.
            mService = ((RequestsHandlingService.LocalBinder) binder).getService();
            onServiceInitiated();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process is lost; the binding stays, so
            // onServiceConnected, and with it onServiceInitiated, can run again.
            mService = null;
        }
    };

    /**
     * Called once the bound service is available in mService.
     */
    protected abstract void onServiceInitiated();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns false when the service cannot be bound; no connection callback follows, and
        // mService stays null.
        mBound = bindService(new Intent(this, RequestsHandlingService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Shows AllowPermissionDialog for the missing permissions; its allow button asks the system for
     * them.
     */
    protected void showAllowPermissionDialog(String[] missingPermissions) {
        AllowPermissionDialog dialog = new AllowPermissionDialog();
        Bundle b = new Bundle();
        b.putStringArray(AllowPermissionDialog.DENIED_PERMISSIONS_EXTRA, missingPermissions);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), AllowPermissionDialog.FRAGMENT_TAG);
    }

    @Override
    public void onPermissionDialogDeniedPressed() {
    }

    @Override
    public void onPermissionDialogAllowedPressed(String[] deniedPermissions) {
        // The result comes back through onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, deniedPermissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onDestroy() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
        super.onDestroy();
    }
}
