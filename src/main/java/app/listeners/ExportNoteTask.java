package app.listeners;

import android.app.Activity;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.DialogUtils;

import util.FileUtils;

public final class ExportNoteTask implements Runnable {
    public final App app;
    public final Activity activity;
    public final FileEntry newRoot;
    public final String path;

    public ExportNoteTask(App app, Activity activity, FileEntry newRoot, String path) {
        this.app = app;
        this.activity = activity;
        this.newRoot = newRoot;
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            FileUtils.moveFiles(this.activity, this.app.dbRoot, this.newRoot);
            if (this.app.dbRoot.listFiles().length == 0) {
                this.app.dbRoot.delete();
            }
        } finally {
            // The dismissal is posted to the UI thread. setDbRoot runs on the worker thread
            // and still runs if the export threw.
            this.activity.runOnUiThread(DialogUtils::dismissProgressDialog);
            this.app.setDbRoot(this.newRoot, this.path);
        }
    }
}
