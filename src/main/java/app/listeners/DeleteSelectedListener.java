/*
 * Serves two unrelated dialogs, and its three Object fields mean different things in each. As a
 * color picker listener they hold the file list, the activity and an optional list callback, and
 * the chosen palette index is set on each listed file. As a directory listener they hold a
 * ReceiveFragment, the folder text field and the OK button, and the chosen entry becomes the saved
 * target note.
 */
package app.listeners;

import android.app.Activity;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import util.FileUtils;
import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.NoteActionListener;
import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class DeleteSelectedListener implements ColorPickerDialog.ColorSelectListener, DialogUtils.DirectoryListener {
    /**
     * These are cast inside each callback, so only the method that matches how the instance was
     * built may be invoked; the other one throws a ClassCastException.
     */
    public final Object files;
    public final Object activity;
    public final Object callback;

    public DeleteSelectedListener(Object files, Object activity, Object callback) {
        this.files = files;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dlg, int color, int index) {
        ArrayList<FileEntry> files = (ArrayList<FileEntry>) this.files;
        Activity activity = (Activity) this.activity;
        NoteActionListener callback = (NoteActionListener) this.callback;

        for (FileEntry file : files) {
            // The "." and ".." navigation entries are skipped, so no color is set on them.
            if (!file.getName().equals(".") && !file.getName().equals("..")) {
                FileUtils.setColor(activity, file, index);
            }
        }

        dlg.dismissDialog();
        if (callback != null) {
            ((FileListFragment) callback).refreshCurrentPage();
        }
        App.markBackupNeeded(activity);
    }
    @Override
    public final void onDirectoryChosen(androidx.appcompat.app.AlertDialog dlg, FileEntry selectedItem) {
        ReceiveFragment fragment = (ReceiveFragment) files;
        TextInputEditText folderEdit = (TextInputEditText) activity;
        Button ok = (Button) callback;

        String name = selectedItem.getName();
        // Only names ending in .md or .txt are accepted; anything else shows a warning and leaves
        // the dialog open.
        if (name.endsWith(".md") || name.endsWith(".txt")) {
            fragment.app.prefs.edit().putString("SAVE_AS_FLD_NOTE",
                    FileUtils.getRelativePath(selectedItem, fragment.app.dbRoot)).apply();
            fragment.initNoteInput(folderEdit, ok);
            dlg.dismiss();
        } else {
            DialogUtils.showToastRes(fragment.getActivity(), R.string.check_note_warning);
        }
    }
}
