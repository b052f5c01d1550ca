/*
 * Serves two pickers whose fields are read differently. In the note editor a chosen note is
 * inserted as a Markdown link; on the receive screen a chosen folder is saved as the target folder
 * and the folder field is refreshed. The app field holds an App in the first case and the folder
 * TextInputEditText in the second.
 */
package app.listeners;

import android.text.Editable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.DialogUtils;

import util.FileUtils;

public final class InsertLinkCallback implements DialogUtils.DirectoryListener, DirectoryPickerDialog.OnDirectorySelectedListener {
    public final Object app;
    public final Fragment fragment;

    public InsertLinkCallback(Fragment fragment, Object app) {
        this.fragment = fragment;
        this.app = app;
    }

    @Override
    public final void onDirectoryChosen(AlertDialog dlg, FileEntry note) {
        NoteFragment fragment = (NoteFragment) this.fragment;
        App app = (App) this.app;

        String title = note.getName();
        String relativePath = FileUtils.getRelativePath(note, app.dbRoot);
        String filePath = ("file://" + relativePath).replaceAll(" ", "%20");

        Editable text = fragment.et_note.getText();
        int sel = fragment.et_note.getSelectionStart();
        String link = "[" + title + "](" + filePath + ")";
        // The link goes in at the selection start and does not replace any selected text.
        text.insert(sel, link);
        dlg.dismiss();
    }

    @Override
    public final void onDirectorySelected(FileEntry selectedItem) {
        ReceiveFragment fragment = (ReceiveFragment) this.fragment;
        TextInputEditText folderEdit = (TextInputEditText) app;

        fragment.app.prefs.edit()
                .putString("SAVE_AS_FLD_FOLDER", FileUtils.getRelativePath(selectedItem, fragment.app.dbRoot))
                .apply();
        fragment.initFolderInput(folderEdit);
    }
}
