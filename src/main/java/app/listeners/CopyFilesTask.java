package app.listeners;

import android.app.Activity;

import java.util.ArrayList;

import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.NoteActionListener;

public final class CopyFilesTask implements Runnable {
    public final Activity activity;
    public final ArrayList files;
    public final NoteActionListener callback;
    public boolean success;

    public CopyFilesTask(Activity activity, ArrayList files, NoteActionListener callback) {
        this.activity = activity;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // If encryptAll throws, success stays false and the finally block still posts the
            // UI-thread follow-up.
            success = FileCrypto.encryptAll(activity, files, true);
        } finally {
            activity.runOnUiThread(new androidx.emoji2.text.f_2(this, activity, callback, 1));
        }
    }
}
