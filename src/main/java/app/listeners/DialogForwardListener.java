/*
 * Relays a dialog button click to the listener stored on a ListViewDialog, if one is set.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DialogForwardListener implements DialogInterface.OnClickListener {
  public final ListViewDialog owner;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ListViewDialog listViewDialog = owner;
    DialogInterface.OnClickListener onClickListener = listViewDialog.listener;
    // Passes on the owner's own dialog and a which of 0, not the arguments received here. A null
    // listener makes the click do nothing.
    if (onClickListener != null)
      onClickListener.onClick(listViewDialog.getDialog(), 0);
  }

  public DialogForwardListener(ListViewDialog listViewDialog) {
    this.owner = listViewDialog;
  }
}
