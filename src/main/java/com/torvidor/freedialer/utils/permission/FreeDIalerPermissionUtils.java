/*
 * Two static checks compare a fixed list of runtime permissions against what the app currently
 * holds. If any are not granted, they throw one DialerPermissionExceptionGroup with a localized
 * message and the missing permissions. Otherwise they return normally. Both lists hold the same
 * six permissions, and the registration check also requires RECEIVE_SMS.
 */
package com.torvidor.freedialer.utils.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.utils.exception.DialerPermissionExceptionGroup;

import java.util.ArrayList;

/**
 * Checks that the runtime permissions needed by the dialer screens are granted.
 */
public class FreeDIalerPermissionUtils {
    public FreeDIalerPermissionUtils() {
    }

    public static void checkRequiredPermissionsMainActivity(Context context) throws DialerPermissionExceptionGroup {
        //checking required permissions

        String[] requiredPermissions = new String[]{
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE};
        ArrayList<String> missingPermissions = new ArrayList<>();

        // Each permission is checked on its own so the exception lists every missing one, not just
        // the first; for example, with only RECORD_AUDIO denied the array is [RECORD_AUDIO].
        for(String sPermission : requiredPermissions){
            if(ActivityCompat.checkSelfPermission(context,
                    sPermission) != PackageManager.PERMISSION_GRANTED
                    ){
                missingPermissions.add(sPermission);
            }
        }

        // An empty list means everything is granted and the method returns normally; the thrown
        // array keeps the order of requiredPermissions.
        if(missingPermissions.size() > 0){
            throw new DialerPermissionExceptionGroup(
                    context.getResources().getString(R.string.toast_missing_required_permissions),
                    missingPermissions.toArray(new String[missingPermissions.size()])
            );

        }

    }


    /**
     * Same check as for the main screen, but the list adds RECEIVE_SMS and starts with
     * READ_PHONE_STATE, so a denied READ_PHONE_STATE comes first in the missing array.
     */
    public static void checkRequiredPermissionsRegistrationActivity(Context context) throws DialerPermissionExceptionGroup {
        //checking required permissions

        String[] requiredPermissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO};
        ArrayList<String> missingPermissions = new ArrayList<>();

        for(String sPermission : requiredPermissions){
            if(ActivityCompat.checkSelfPermission(context,
                    sPermission) != PackageManager.PERMISSION_GRANTED
                    ){
                missingPermissions.add(sPermission);
            }
        }

        if(missingPermissions.size() > 0){
            throw new DialerPermissionExceptionGroup(
                    context.getResources().getString(R.string.toast_missing_required_permissions),
                    missingPermissions.toArray(new String[missingPermissions.size()])
            );

        }

    }
}
