package app.listeners;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import util.FileUtils;

/**
 * Takes the note picked in the receive form: only .md and .txt notes are accepted.
 */
public final class ReceiveFileSelectedListener implements DialogUtils.DirectoryListener {
    public final ReceiveFragment fragment;
    public final TextInputEditText noteEdit;
    public final Button sendNote;

    public ReceiveFileSelectedListener(ReceiveFragment fragment, TextInputEditText noteEdit, Button sendNote) {
        this.fragment = fragment;
        this.noteEdit = noteEdit;
        this.sendNote = sendNote;
    }

    @Override
    public final void onDirectoryChosen(AlertDialog dlg, FileEntry selectedItem) {
        String name = selectedItem.getName();
        // A rejected pick shows a warning and leaves the dialog open.
        if (name.endsWith(".md") || name.endsWith(".txt")) {
            fragment.app.prefs.edit().putString("SAVE_AS_FLD_NOTE",
                    FileUtils.getRelativePath(selectedItem, fragment.app.dbRoot)).apply();
            fragment.initNoteInput(noteEdit, sendNote);
            dlg.dismiss();
        } else {
            DialogUtils.showToastRes(fragment.getActivity(), R.string.check_note_warning);
        }
    }
}
