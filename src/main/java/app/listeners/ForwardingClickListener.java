/*
 * Forwards each tap on the date dialog's list, with the dialog and row index, to the listener the
 * owning InsertDateDialogFragment holds at tap time. Taps are ignored while that listener is null.
 */
package app.listeners;

import android.content.DialogInterface;

public final class ForwardingClickListener implements DialogInterface.OnClickListener {
    public final InsertDateDialogFragment owner;

    public ForwardingClickListener(InsertDateDialogFragment insertDateDialogFragment) {
        this.owner = insertDateDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InsertDateDialogFragment insertDateDialogFragment = this.owner;
        if (insertDateDialogFragment.listener != null) {
            insertDateDialogFragment.listener.onClick(insertDateDialogFragment.getDialog(), which);
        }
    }
}
