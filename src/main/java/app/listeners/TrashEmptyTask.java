/*
 * Background task that moves each trash entry into a target folder. It strips the delete mark from
 * the name, re-encrypts locked names when crypto is unlocked, moves the entry together with its
 * companion file, and encrypts the moved tree when the target is locked. When finished, even after
 * an exception, it posts a FileMoveTask to the UI thread telling whether any move worked.
 */
package app.listeners;

import android.app.Activity;

import java.util.ArrayList;

import storage.FileEntry;

import util.FileUtils;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.TrashFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class TrashEmptyTask implements Runnable {
    public final TrashFragment               fragment;
    public final ArrayList<FileEntry>        items;
    public final Activity                    activity;
    public final FileEntry                   target;

    public TrashEmptyTask(TrashFragment fragment, final ArrayList<FileEntry> items, final Activity activity, final FileEntry target) {
        this.fragment = fragment;
        this.items    = items;
        this.activity = activity;
        this.target   = target;
    }

    @Override
    public final void run() {
        // Becomes true once any single entry moves, even if others fail.
        boolean success = false;
        int i = 0;
        try {
            while (i < items.size()) {
                FileEntry entry      = items.get(i);
                // Taken before renameTo below, so companion is made from the entry while it still
                // has its trash name.
                FileEntry companion  = FileUtils.findCompanion(entry, false);

                String name = entry.getName();

                name = TrashFragment.getNameWithoutDeleteMark(name, entry.isDirectory());

                // For a name ending in ".locked", the stored name is decoded, split, decrypted and
                // stripped of its delete mark, then encrypted again with ".locked" appended, so
                // the restored name stays encrypted.
                if (items.get(i).getName().endsWith(".locked") && !FileCrypto.isLocked())  {
                    boolean dir = entry.isDirectory();
                    name = FileCrypto.encryptString(
                            TrashFragment.getNameWithoutDeleteMark(
                                    FileCrypto.decryptString(
                                            FileUtils.splitName(FileCrypto.decodeName(items.get(i).getName(), dir), dir)[0]
                                    ), entry.isDirectory()
                            )) + ".locked";
                }
                entry.renameTo(name);
                FileEntry movedEntry = FileUtils.moveToFolder(activity, entry, target);
                if (movedEntry != null) {
                    success = true;
                    // The companion is moved to the same folder and paired again with the moved
                    // entry.
                    FileUtils.pairFiles(movedEntry, FileUtils.moveToFolder(activity, companion, target));
                }
                if (App.isLocked(target) && !FileCrypto.isLocked()) {
                    if (!FileCrypto.encryptTree(activity, movedEntry, true)) {
                        DialogUtils.showToastRes(fragment.getContext(), R.string.operation_failed);
                    }
                }
                i++;
            }

        } finally {
            // Placed in finally so the UI is told even when a step throws.
            activity.runOnUiThread(
                    new FileMoveTask(this, success)
            );
        }
    }
}
