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

/**
 * Runs once a folder is picked. kind chooses the action: 0 copies through FileTransferTask, 1
 * moves through FileSyncTask, and any other value hands the items to TrashEmptyTask.
 */
public final class ActionCallback implements DirectoryPickerDialog.OnDirectorySelectedListener {
    public final int kind;
    public final Object target;
    public final Object items;

    public ActionCallback(Object target, Object items, int i) {
        this.kind = i;
        this.target = target;
        this.items = items;
    }

    @Override
    public final void onDirectorySelected(FileEntry folder) {
        int i = this.kind;
        // i2 is used only as the loop index in the default branch.
        int i2 = 0;
        switch (i) {
            case 0:
                FileListFragment fileListFragment = (FileListFragment) this.target;
                ArrayList arrayList = (ArrayList) this.items;
                // Only the first selected item is checked against the target folder. The list must
                // not be empty, or get(0) throws.
                if (FileUtils.isInside(folder, (FileEntry) arrayList.get(0))) {
                    DialogUtils.showToastRes(fileListFragment.getActivity(), R.string.can_not_copy_file);
                } else {
                    FragmentActivity p2 = fileListFragment.getActivity();
                    // Nothing starts when denyIfEncrypted refuses the target folder.
                    if (!FileCrypto.denyIfEncrypted(p2, folder)) {
                        DialogUtils.startSplash(fileListFragment.getActivity());
                        // The copy runs on a new thread. UiCopyResultRunnable later dismisses the
                        // progress dialog on the UI thread.
                        new Thread(new FileTransferTask(fileListFragment, arrayList, folder, p2)).start();
                    }
                }
                return;
            case 1:
                ListFragment listFragment = (ListFragment) this.target;
                ArrayList arrayList2 = (ArrayList) this.items;
                if (FileUtils.isInside(folder, (FileEntry) arrayList2.get(0))) {
                    DialogUtils.showToastRes(listFragment.getActivity(), R.string.can_not_move_file);
                } else {
                    FragmentActivity p22 = listFragment.getActivity();
                    if (!FileCrypto.denyIfEncrypted(p22, folder)) {
                        DialogUtils.startSplash(listFragment.getActivity());
                        new Thread(new FileSyncTask(listFragment, arrayList2, folder, p22)).start();
                    }
                }
                return;
            default:
                TrashFragment trashFragment = (TrashFragment) this.target;
                ArrayList arrayList3 = (ArrayList) this.items;
                FragmentActivity p23 = trashFragment.getActivity();
                if (!FileCrypto.denyIfEncrypted(p23, folder)) {
                    // While FileCrypto is locked, every item is checked, along with its children.
                    // The first refusal cancels the whole action before any work starts.
                    if (FileCrypto.isLocked()) {
                        while (i2 < arrayList3.size()) {
                            if (FileCrypto.denyIfEncrypted(p23, (FileEntry) arrayList3.get(i2))
                                    || FileCrypto.denyIfChildEncrypted(p23, (FileEntry) arrayList3.get(i2))) {
                                return;
                            }
                            i2++;
                        }
                    }
                    DialogUtils.startSplash(p23);
                    new Thread(new TrashEmptyTask(trashFragment, arrayList3, p23, folder)).start();
                }
                return;
        }
    }
}
