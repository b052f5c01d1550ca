package app.listeners;

import android.app.Activity;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.FileListFragment;

public final class FileTransferTask implements Runnable {
    public final FileEntry target;
    public final ArrayList files;
    public final FileListFragment notesFragment;
    public final Activity activity;

    public FileTransferTask(FileListFragment notesFragment, ArrayList files, FileEntry target, Activity activity) {
        this.notesFragment = notesFragment;
        this.files = files;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // success stays false if copyFilesTo throws. The finally block still posts the result,
        // so the UI always gets a report and its progress dialog closes.
        boolean success = false;
        try {
            success = FileListFragment.copyFilesTo(this.notesFragment, this.files, this.target);
        } finally {
            this.activity.runOnUiThread(new UiCopyResultRunnable(this, success, this.activity, this.target, this.files));
        }
    }
}
