package app.listeners;

import android.content.DialogInterface;

// Passes the OK click of the sort dialog on to its listener
public final class DialogForwarder implements DialogInterface.OnClickListener {
    public final SortDialog sortDialog;

    public DialogForwarder(SortDialog sortDialog) {
        this.sortDialog = sortDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SortDialog sortDialog = this.sortDialog;
        DialogInterface.OnClickListener listener = sortDialog.okListener;
        // Nothing is forwarded while okListener is null.
        if(listener != null) {
            // The button value is passed on unchanged.
            listener.onClick(sortDialog.getDialog(), which);
        }
    }
}
