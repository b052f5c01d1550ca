package app.listeners;

import android.app.Activity;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.FileListFragment;

public final class FileTransferTask implements Runnable {
    public final FileEntry file;
    public final ArrayList files;
    public final FileListFragment notesFragment;
    public final Activity activity;

    public FileTransferTask(FileListFragment f, ArrayList arrayList, FileEntry fileEntry, Activity activity) {
        this.notesFragment = f;
        this.files = arrayList;
        this.file = fileEntry;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // success stays false if copyFilesTo throws. The finally block still posts the result,
        // so the UI always gets a report and its progress dialog closes.
        boolean success = false;
        try {
            boolean ok;
            ok = FileListFragment.copyFilesTo(this.notesFragment, this.files, this.file);
            success = ok;
        } finally {
            this.activity.runOnUiThread(new UiCopyResultRunnable(this, success, this.activity, this.file, this.files));
        }
    }
}
