/*
 * Handles taps in a ListFragment's list. The tapped row's FileItem is read from the list view's
 * adapter by position. A plain file goes to the fragment's host through onFileChosen, while any
 * other entry is shown as a folder in the same fragment.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import storage.FileEntry;

import ru.mivevan.notepad.BackupListAdapter;
import ru.mivevan.notepad.ListFragment;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final ListFragment fragment;
    public final ListView listView;

    public ListItemClickListener(ListFragment listFragment, ListView listView) {
        this.fragment = listFragment;
        this.listView = listView;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListFragment listFragment = this.fragment;
        // The adapter must return BackupListAdapter.FileItem objects, or this cast throws.
        BackupListAdapter.FileItem fileItem = (BackupListAdapter.FileItem) this.listView.getAdapter().getItem(position);
        FileEntry file = fileItem.file;
        // Only plain files open through the host. Folders, including the ".." row, are browsed
        // in the list.
        if (file.isFile()) {
            listFragment.host.onFileChosen(fileItem.file);
        } else {
            listFragment.showFolder(file);
        }
    }
}
