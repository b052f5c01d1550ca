/*
 * UI-thread finish step for DecryptTask. On success it flags a backup as needed, shows a toast,
 * removes missing pages, refreshes the file list and rebuilds the bookmarks menu; the progress
 * dialog is dismissed in every case.
 */
package app.listeners;

import android.app.Activity;
import android.widget.Toast;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.NoteActionListener;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class UnencryptFinishTask implements Runnable {
    public final DecryptTask task;
    public final Activity activity;
    public final NoteActionListener callback;

    public UnencryptFinishTask(DecryptTask task, Activity activity, NoteActionListener callback) {
        this.task = task;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Reads the flag DecryptTask set on the worker thread; the task posts this step only after
        // decryptAll has returned or thrown.
        if (task.success) {
            App.markBackupNeeded(activity);
            DialogUtils.showToast(activity, activity.getString(R.string.unencrypt_success),
                    Toast.LENGTH_SHORT);
            if (callback != null) {
                // A non-null callback must be a FileListFragment, or this cast throws.
                FileListFragment fileListFragment = (FileListFragment) callback;
                fileListFragment.removeMissingPages();
                fileListFragment.refreshCurrentPage();
            }
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).rebuildBookmarksMenu();
            }
            App.markBackupNeeded(activity);
        }
        DialogUtils.dismissProgressDialog();
    }
}
