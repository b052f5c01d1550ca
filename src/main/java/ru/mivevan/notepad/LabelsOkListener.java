/*
 * OK handler for LabelsDialog that only notifies the dialog's listener, if one is set; it does not
 * read or apply labelStates itself.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class LabelsOkListener implements DialogInterface.OnClickListener {
    public final LabelsDialog dialog;

    public LabelsOkListener(LabelsDialog labelsDialog){
        dialog=labelsDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if(dialog.listener!=null) {
            dialog.listener.onLabelsChanged();
        }
    }
}
