/*
 * Confirming the labels dialog hands off to the owning LabelsDialog's addLabel. The dialog and
 * button index it receives are ignored.
 */
package app.listeners;

import android.content.DialogInterface;

import ru.mivevan.notepad.LabelsDialog;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
  public final LabelsDialog owner;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    owner.addLabel();
  }

  public DialogConfirmListener(LabelsDialog dialog) {
    this.owner = dialog;
  }
}
