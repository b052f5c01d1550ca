/*
 * Lets the user browse folders inside a dialog's ListView. Tapping a folder swaps in a new adapter
 * for it, built with the same root and comparator, so navigation happens in place. Tapping
 * anything else either shows the protected-content warning, when App.isLocked is true for it, or
 * hands it with the dialog to itemAction.onDirectoryChosen.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Comparator;

import storage.FileEntry;
import ru.mivevan.notepad.lite.R;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
   public final Context context;
   public final androidx.appcompat.app.AlertDialog dialog;
   public final FileEntry rootFolder;
   public final DialogUtils.DirectoryListener itemAction;
   public final ListView listView;
   public final Comparator comparator;

   public ListItemClickListener(ListView listView, Context context, FileEntry rootFolder, Comparator comparator, DialogUtils.DirectoryListener itemAction, androidx.appcompat.app.AlertDialog dialog) {
      this.listView = listView;
      this.context = context;
      this.rootFolder = rootFolder;
      this.comparator = comparator;
      this.itemAction = itemAction;
      this.dialog = dialog;
   }

   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The adapter must hold BackupListAdapter.FileItem entries, or this cast throws.
      BackupListAdapter.FileItem fileItem = (BackupListAdapter.FileItem)this.listView.getAdapter().getItem(position);
      // The folder test comes before the lock test, so a locked folder can still be opened for
      // browsing. Only non-folder items are blocked.
      if (fileItem.file.isDirectory()) {
         this.listView.setAdapter(BackupListAdapter.buildAdapter(this.context, this.rootFolder, fileItem.file, this.comparator, 0));
      } else if (App.isLocked(fileItem.file)) {
         DialogUtils.showToastRes(this.context, R.string.check_protected_warning);
      } else {
         this.itemAction.onDirectoryChosen(this.dialog, fileItem.file);
      }

   }
}
