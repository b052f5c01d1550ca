/*
 * Runs on the UI thread after FileTransferTask finishes a copy. On success it marks a backup as
 * needed, refreshes the page for the target folder and shows a toast naming it; on failure it
 * shows operation_failed. Both paths drop pages whose files are gone and dismiss the progress
 * dialog.
 */
package app.listeners;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class UiCopyResultRunnable implements Runnable {
    public final boolean success;
    public final FileTransferTask task;
    public final Activity activity;
    public final FileEntry file;
    public final ArrayList files;

    public UiCopyResultRunnable(FileTransferTask fileTransferTask, boolean success, Activity activity, FileEntry fileEntry, ArrayList files) {
        this.task = fileTransferTask;
        this.success = success;
        this.activity = activity;
        this.file = fileEntry;
        this.files = files;
    }

    @Override
    public final void run() {
        if (this.success) {
            App.markBackupNeeded(this.activity);
            // The page index is the target folder's position in getCurrentFiles; indexOf gives -1
            // when the folder is not there.
            this.task.notesFragment.refreshPage(this.task.notesFragment.getCurrentFiles().indexOf(this.file));
            Context context = this.task.notesFragment.getContext();
            // The folder name passes through decodeName before display; the message is singular
            // only when exactly one file was copied.
            DialogUtils.showToast(context, String.format(context.getString(this.files.size() == 1 ? R.string.file_copied_to_folder : R.string.files_copied_to_folder), FileCrypto.decodeName(this.file.getName(), true)), Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showToastRes(this.task.notesFragment.getActivity(), R.string.operation_failed);
        }
        this.task.notesFragment.removeMissingPages();
        DialogUtils.dismissProgressDialog();
    }
}
