package raltetia.minimob.com.listener;

/**
 * Target of a dialog's buttons. The dialog passes its own class so one target can tell its
 * dialogs apart.
 */
public interface OnDialogDismissListener {

    void onDialogPositiveButtonPressed(Class dialogClass);

    void onDialogNegativeButtonPressed(Class dialogClass);
}
