/*
 * Shows the shared DialogUtils progress dialog when one exists, and does nothing otherwise.
 */
package app.listeners;

import android.app.Dialog;

import ru.mivevan.notepad.DialogUtils;

public final class ShowDialogRunnable implements Runnable {
  @Override
  public final void run() {
    Dialog dialog = DialogUtils.progressDialog;
    if (dialog != null) {
      dialog.show();
    }
  }
}
