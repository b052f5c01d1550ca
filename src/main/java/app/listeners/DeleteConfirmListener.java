/*
 * Confirmation handler that acts only on the positive button: it shows the splash and runs a
 * CopyFilesTask over the given entries on a new thread, passing the activity and callback along.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.NoteActionListener;
import ru.mivevan.notepad.DialogUtils;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final ArrayList<FileEntry> items;
    public final NoteActionListener callback;

    public DeleteConfirmListener(Activity activity, ArrayList<FileEntry> items, NoteActionListener callback) {
        this.activity = activity;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            DialogUtils.startSplash(activity);
            // Other buttons do nothing, and the work stays off the UI thread.
            new Thread(
                    new CopyFilesTask(activity, items, callback)
            ).start();
        }
    }
}
