/*
 * Moves a list of FileEntry items into a target folder on a background thread, then posts a
 * MoveResultRunnable to the UI thread with the outcome. Each file's companion is moved along with
 * it, and the two moved copies are paired. When the target is locked, each moved file is encrypted
 * unless FileCrypto reports locked or the moved file is already locked. The first encryption
 * failure ends the loop.
 */
package app.listeners;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import storage.FileEntry;

import util.FileUtils;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.ListFragment;

public final class FileSyncTask implements Runnable {
    public final Activity activity;
    /**
     * Raw list; every element must be a FileEntry.
     */
    public final ArrayList items;
    public final ListFragment fragment;
    public final FileEntry target;
    public FileSyncTask(ListFragment fragment, ArrayList items, FileEntry target, Activity activity) { this.fragment = fragment; this.items = items; this.target = target; this.activity = activity; }
    @Override public void run() {
        // It starts false, so if a move throws, the finally block reports failure.
        boolean success = false;
        try {
            // Success needs at least one move, so an empty list reports false.
            boolean anyMoved = false;
            boolean completed = true;
            for (int i = 0; i < items.size(); i++) {
                FileEntry source = (FileEntry) items.get(i);
                FragmentActivity fragmentActivity = fragment.getActivity();
                // The companion is looked up before the source moves, while it still sits beside
                // the original.
                FileEntry companion = FileUtils.findCompanion(source, false);
                FileEntry moved = FileUtils.moveToFolder(fragmentActivity, source, target);
                if (moved != null) {
                    FileUtils.pairFiles(moved, FileUtils.moveToFolder(fragmentActivity, companion, target));
                    anyMoved = true;
                }
                // stop when a file moved into an encrypted folder could not be encrypted
                if (App.isLocked(target) && !FileCrypto.isLocked() && !App.isLocked(moved)
                        && !FileCrypto.encryptTree(fragmentActivity, moved, true)) {
                    completed = false;
                    break;
                }
            }
            // an interrupted run is reported as failed
            if (completed) success = anyMoved;
        }
        finally { activity.runOnUiThread(new MoveResultRunnable(this, success)); }
    }
}
