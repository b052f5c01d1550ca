/*
 * Handles the folder picked in a DirectoryPickerDialog and starts work on the chosen items: kind 0
 * copies them, kind 1 moves them, and any other kind hands them with the folder to a
 * TrashEmptyTask. Each branch casts target to the fragment type it expects and items to a list of
 * FileEntry, then checks the encryption rules in FileCrypto. If those checks pass, it shows a
 * splash through DialogUtils and runs the task on a new Thread. The task later reports back on the
 * UI thread.
 */
package app.listeners;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.ListFragment;
import ru.mivevan.notepad.TrashFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

import util.FileUtils;

public final class ActionCallback implements DirectoryPickerDialog.OnDirectorySelectedListener {
    /**
     * Chooses the switch branch, and so the runtime types that target and items must have:
     * FileListFragment for 0, ListFragment for 1, TrashFragment otherwise.
     */
    public final int kind;
    public final Object target;
    public final Object items;

    public ActionCallback(Object target, Object items, int kind) {
        this.kind = kind;
        this.target = target;
        this.items = items;
    }

    @Override
    public final void onDirectorySelected(FileEntry folder) {
        // i is used only as the loop index in the default branch.
        int i = 0;
        switch (this.kind) {
            case 0:
                FileListFragment fileListFragment = (FileListFragment) this.target;
                ArrayList copyItems = (ArrayList) this.items;
                // Only the first selected entry is tested against the chosen folder, so items must
                // not be empty or get(0) throws; when isInside holds, a toast is shown and nothing
                // is copied.
                if (FileUtils.isInside(folder, (FileEntry) copyItems.get(0))) {
                    DialogUtils.showToastRes(fileListFragment.getActivity(), R.string.can_not_copy_file);
                } else {
                    FragmentActivity copyActivity = fileListFragment.getActivity();
                    // denyIfEncrypted returns true when it refuses, so the copy starts only on
                    // false.
                    if (!FileCrypto.denyIfEncrypted(copyActivity, folder)) {
                        // The splash goes up before the thread starts; UiCopyResultRunnable
                        // dismisses the progress dialog when the copy ends.
                        DialogUtils.startSplash(fileListFragment.getActivity());
                        new Thread(new FileTransferTask(fileListFragment, copyItems, folder, copyActivity)).start();
                    }
                }
                return;
            case 1:
                ListFragment listFragment = (ListFragment) this.target;
                ArrayList moveItems = (ArrayList) this.items;
                if (FileUtils.isInside(folder, (FileEntry) moveItems.get(0))) {
                    DialogUtils.showToastRes(listFragment.getActivity(), R.string.can_not_move_file);
                } else {
                    FragmentActivity moveActivity = listFragment.getActivity();
                    if (!FileCrypto.denyIfEncrypted(moveActivity, folder)) {
                        DialogUtils.startSplash(listFragment.getActivity());
                        new Thread(new FileSyncTask(listFragment, moveItems, folder, moveActivity)).start();
                    }
                }
                return;
            default:
                TrashFragment trashFragment = (TrashFragment) this.target;
                ArrayList restoreItems = (ArrayList) this.items;
                FragmentActivity restoreActivity = trashFragment.getActivity();
                if (!FileCrypto.denyIfEncrypted(restoreActivity, folder)) {
                    // While FileCrypto is locked, each item and its children are checked in order,
                    // and the first refusal returns before any splash or task starts.
                    if (FileCrypto.isLocked()) {
                        while (i < restoreItems.size()) {
                            if (FileCrypto.denyIfEncrypted(restoreActivity, (FileEntry) restoreItems.get(i))
                                    || FileCrypto.denyIfChildEncrypted(restoreActivity, (FileEntry) restoreItems.get(i))) {
                                return;
                            }
                            i++;
                        }
                    }
                    DialogUtils.startSplash(restoreActivity);
                    new Thread(new TrashEmptyTask(trashFragment, restoreItems, restoreActivity, folder)).start();
                }
                return;
        }
    }
}
