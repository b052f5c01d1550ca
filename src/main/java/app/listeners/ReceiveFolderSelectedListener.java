package app.listeners;

import com.google.android.material.textfield.TextInputEditText;

import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.ReceiveFragment;
import storage.FileEntry;
import util.FileUtils;

/**
 * Stores the folder picked in the receive form and shows it in the folder field.
 */
public final class ReceiveFolderSelectedListener implements DirectoryPickerDialog.OnDirectorySelectedListener {
    public final ReceiveFragment fragment;
    public final TextInputEditText folderEdit;

    public ReceiveFolderSelectedListener(ReceiveFragment fragment, TextInputEditText folderEdit) {
        this.fragment = fragment;
        this.folderEdit = folderEdit;
    }

    @Override
    public final void onDirectorySelected(FileEntry selectedItem) {
        fragment.app.prefs.edit()
                .putString("SAVE_AS_FLD_FOLDER", FileUtils.getRelativePath(selectedItem, fragment.app.dbRoot))
                .apply();
        fragment.initFolderInput(folderEdit);
    }
}
