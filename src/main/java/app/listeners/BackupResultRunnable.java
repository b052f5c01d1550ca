/*
 * Runs on the UI thread after a backup task to report the outcome: a success or error toast, a
 * refresh of the current page on success only, and in every case dismissal of the progress dialog.
 */
package app.listeners;

import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class BackupResultRunnable implements Runnable {
    public final boolean success;
    public final RestoreCheckTask task;

    public BackupResultRunnable(RestoreCheckTask restoreCheckTask, boolean success) {
        this.task = restoreCheckTask;
        this.success = success;
    }

    @Override
    public final void run() {
        DialogUtils.showToastRes(this.task.activity, this.success ? R.string.backup_successfully : R.string.backup_error);
        if (this.success) {
            this.task.resultFragment.refreshCurrentPage();
        }
        DialogUtils.dismissProgressDialog();
    }
}
