package com.torvidor.freedialer.listener;

import com.torvidor.freedialer.data.Contact;

/**
 * Callbacks of the app's dialogs to the activity that shows them.
 */
public interface FreeDialerDialogDismissListener {

    /**
     * The user picked this number (the original, unformatted one) as the contact's favourite.
     */
    void onFavouriteNumberSelected(String selectedNumber);

    void onDialogNegativeDialogPressed(Class dialogClass);

    /**
     * The user chose to call the contact through this app.
     */
    void onCallHandlerSelected(Contact selectedContact);

    /**
     * The user chose to call the contact with the phone's own dialer.
     */
    void onNativeCallPressed(Class dialogClass, Contact selectedContact);
}
