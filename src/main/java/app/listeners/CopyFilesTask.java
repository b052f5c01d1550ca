/*
 * Background job that encrypts a list of files and then, on the UI thread, reports the outcome. On
 * success it flags a backup as needed, shows a toast, refreshes the file list and rebuilds the
 * bookmarks menu. The finally block posts that step even if encryption throws, so the progress
 * dialog is dismissed in every case.
 */
package app.listeners;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.NoteActionListener;
import ru.mivevan.notepad.lite.R;

public final class CopyFilesTask implements Runnable {
    public final Activity activity;
    public final ArrayList files;
    public final NoteActionListener callback;
    /**
     * Written on the worker thread and read by the posted UI step; if encryptAll throws, it keeps
     * its prior value, which is false on a new task.
     */
    public boolean success;

    public CopyFilesTask(Activity activity, ArrayList files, NoteActionListener callback) {
        this.activity = activity;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            success = FileCrypto.encryptAll(activity, files, true);
        } finally {
            // The encrypt twin of UnencryptFinishTask, run on the UI thread.
            activity.runOnUiThread(() -> {
                if (success) {
                    App.markBackupNeeded(activity);
                    DialogUtils.showToast(activity, activity.getString(R.string.encrypted), Toast.LENGTH_SHORT);
                    // A non-null callback is cast to FileListFragment, so it must be one; missing
                    // pages are removed before the current page is redrawn.
                    if (callback != null) {
                        ((FileListFragment) callback).removeMissingPages();
                        ((FileListFragment) callback).refreshCurrentPage();
                    }
                    if (activity instanceof MainActivity) ((MainActivity) activity).rebuildBookmarksMenu();
                }
                // The dialog is dismissed whether or not encryption succeeded.
                DialogUtils.dismissProgressDialog();
            });
        }
    }
}
