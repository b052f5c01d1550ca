/*
 * Worker-thread job that decrypts a list of files and always hands off to UnencryptFinishTask on
 * the UI thread, which reads this task's success flag to decide what to report.
 */
package app.listeners;

import android.app.Activity;

import java.util.ArrayList;

import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.NoteActionListener;

public final class DecryptTask implements Runnable {
    /**
     * Stays false on a new task if decryptAll throws; the finally block still posts the finish
     * step.
     */
    public boolean success;
    public final Activity activity;
    public final ArrayList files;
    public final NoteActionListener callback;

    public DecryptTask(Activity activity, ArrayList files, NoteActionListener callback) {
        this.activity = activity;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            success = FileCrypto.decryptAll(activity, files, null);
        } finally {
            activity.runOnUiThread(new UnencryptFinishTask(this, activity, callback));
        }
    }
}
