/*
 * Reports the result of a move. On success it flags a backup, refreshes the list pages and shows a
 * moved toast for the owner's items and target; on failure it shows an error toast.
 */
package app.listeners;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

// Shows the result of a move operation once it is done
public final class FileMoveTask implements Runnable {
    public FileMoveTask(TrashEmptyTask owner, boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public final void run() {
        if (this.success) {
            App.markBackupNeeded(this.owner.fragment.getActivity());
            this.owner.fragment.refreshCurrentPage();
            this.owner.fragment.removeMissingPages();
            FileListFragment.showMovedToast(this.owner.fragment.getContext(), this.owner.items, this.owner.target);
        } else {
            DialogUtils.showToastRes(this.owner.activity, R.string.can_not_move_file);
        }

        // The progress dialog is dismissed in both cases.
        DialogUtils.dismissProgressDialog();
    }

    public final TrashEmptyTask owner;
    public final boolean success;
}
