/*
 * Unchecked exception that carries the permissions found not granted alongside the message shown
 * to the user.
 */
package com.torvidor.freedialer.utils.exception;

public class DialerPermissionExceptionGroup extends RuntimeException{


    private String mMessage;
    private String[] mMissingPermissions;

    /**
     * Leaves the missing-permission array null, so getMissingPermissions returns null for
     * exceptions built this way.
     */
    public DialerPermissionExceptionGroup() {
        super();
    }

    public DialerPermissionExceptionGroup(String message, String[] missingPermissions) {
        super(message);
        mMessage = message;
        mMissingPermissions = missingPermissions;
    }

    public String[] getMissingPermissions() {
        return mMissingPermissions;
    }
}
