package app.listeners;

import android.content.Context;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class MoveResultRunnable implements Runnable {
    public final boolean success;
    public final FileSyncTask task;

    public MoveResultRunnable(FileSyncTask f, boolean z) {
        this.task = f;
        this.success = z;
    }

    /**
     * Posted to the UI thread once FileSyncTask finishes. On success it marks a backup as needed
     * and reports the move.
     */
    @Override
    public final void run() {
        if (this.success) {
            App.markBackupNeeded(this.task.activity);
            this.task.fragment.refreshCurrentPage();
            Context context = this.task.fragment.getContext();
            FileSyncTask task = this.task;
            ArrayList items = task.items;
            FileEntry root = task.fragment.app.dbRoot;
            FileListFragment.showMovedToast(context, items, task.target);
        } else {
            DialogUtils.showToastRes(this.task.fragment.getActivity(), R.string.can_not_move_file);
        }
        // Runs on both outcomes, so hidden files are cleared and the progress dialog always
        // closes.
        this.task.fragment.removeMissingPages();
        DialogUtils.dismissProgressDialog();
    }
}
