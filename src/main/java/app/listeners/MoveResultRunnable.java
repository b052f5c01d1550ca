/*
 * Runs on the UI thread after a FileSyncTask move. On success it marks a backup as needed,
 * refreshes the page and shows the moved toast; on failure it shows an error. Either way it drops
 * pages whose files are gone and dismisses the progress dialog.
 */
package app.listeners;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class MoveResultRunnable implements Runnable {
    public final boolean success;
    public final FileSyncTask task;

    public MoveResultRunnable(FileSyncTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public final void run() {
        if (this.success) {
            App.markBackupNeeded(this.task.activity);
            this.task.fragment.refreshCurrentPage();
            FileListFragment.showMovedToast(this.task.fragment.getContext(), this.task.items, this.task.target);
        } else {
            DialogUtils.showToastRes(this.task.fragment.getActivity(), R.string.can_not_move_file);
        }
        // Runs on both outcomes, since a failed move may still have moved some entries.
        this.task.fragment.removeMissingPages();
        DialogUtils.dismissProgressDialog();
    }
}
