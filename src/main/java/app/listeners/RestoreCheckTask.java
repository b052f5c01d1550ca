/*
 * A background job that builds a backup zip of the app's dbRoot into backupRoot and posts a
 * BackupResultRunnable to the UI thread with the result.
 */
package app.listeners;

import android.app.Activity;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.RestoreFragment;

public final class RestoreCheckTask implements Runnable {
    public final Activity activity;
    public final RestoreFragment fragment;
    public final RestoreFragment resultFragment;
    public RestoreCheckTask(RestoreFragment fragment, Activity activity, RestoreFragment resultFragment) { this.fragment = fragment; this.activity = activity; this.resultFragment = resultFragment; }
    @Override public void run() {
        // It stays false if createBackupZip throws, and the result is still posted from finally.
        boolean success = false;
        try {
            success = App.createBackupZip(activity, fragment.app.dbRoot, fragment.app.backupRoot);
        }
        finally { activity.runOnUiThread(new BackupResultRunnable(this, success)); }
    }
}
