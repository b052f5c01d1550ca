/*
 * Shared dialog button listeners that close the dialog they are attached to.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public static final DismissClickListener CANCEL = new DismissClickListener(0);
  public static final DismissClickListener DISMISS = new DismissClickListener(1);
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Both kinds reach dialog.cancel(), which dismisses the dialog and runs any cancel listener,
    // so CANCEL and DISMISS act alike.
    switch (kind) {
      case 0: {
        dialog.cancel();
        break;
      } default: {
        dialog.cancel();
      }
    }
  }
  
  public DismissClickListener(int kind) {
    this.kind = kind;
  }
}
