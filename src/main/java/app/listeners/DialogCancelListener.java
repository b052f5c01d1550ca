/*
 * Dialog button handler that cancels the dialog. Two shared instances exist, for modes 0 and 1,
 * and both branches of the switch call cancel, so every mode behaves the same.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogCancelListener(int mode) { this.mode = mode; }

    public static final DialogCancelListener CANCEL_FIRST = new DialogCancelListener(0);
    public static final DialogCancelListener CANCEL_SECOND = new DialogCancelListener(1);

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                dialogInterface.cancel();
                break;
            default:
                dialogInterface.cancel();
                break;
        }
    }
}
