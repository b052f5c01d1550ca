/*
 * Handles a dialog button by passing the list's current folder, with the dialog, to
 * itemAction.onDirectoryChosen. When App.isLocked is true for that folder, it shows the
 * protected-content warning toast instead.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import storage.FileEntry;
import ru.mivevan.notepad.lite.R;

public final class ItemActionClickListener implements DialogInterface.OnClickListener {
   public final Context context;
   public final androidx.appcompat.app.AlertDialog dialog;
   public final DialogUtils.DirectoryListener itemAction;
   public final ListView listView;

   public ItemActionClickListener(ListView listView, Context context, DialogUtils.DirectoryListener itemAction, androidx.appcompat.app.AlertDialog dialog) {
      this.listView = listView;
      this.context = context;
      this.itemAction = itemAction;
      this.dialog = dialog;
   }

   /**
    * The button index is never read, so every button wired to this listener runs the same action.
    */
   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      // Acts on the folder the list is showing, not on a tapped item. The adapter must be a
      // BackupListAdapter.FileListAdapter or this cast throws.
      FileEntry folder = ((BackupListAdapter.FileListAdapter)this.listView.getAdapter()).folder;
      if (App.isLocked(folder)) {
         DialogUtils.showToastRes(this.context, R.string.check_protected_warning);
      } else {
         this.itemAction.onDirectoryChosen(this.dialog, folder);
      }
   }
}
