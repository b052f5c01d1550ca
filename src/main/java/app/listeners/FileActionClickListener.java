/*
 * Applies the choices from a PropertiesDialog when a button is pressed. Mode 0 opens the colour
 * picker for the dialog's entries; any other mode renames, hides or unhides, and asks to encrypt
 * or decrypt the entries, then cancels the dialog.
 */
package app.listeners;

import android.content.DialogInterface;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.PropertiesDialog;

public final class FileActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final PropertiesDialog dialog;

    public FileActionClickListener(PropertiesDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch(mode) {
            case 0:
                PropertiesDialog.showColorPicker(dialog.activity, dialog.items, dialog.callback);
                break;
            default:
                // A typed name is only applied when exactly one entry is selected.
                if (dialog.items.size() == 1) {
                    App.renameNote(dialog.activity, dialog.items.get(0), dialog.nameEdit.getText().toString(), dialog.callback);
                }
                // a state of -1 leaves the hidden flag untouched
                if (dialog.hiddenCheckBox.state != -1) {
                    boolean checked = dialog.hiddenCheckBox.isChecked();
                    for (FileEntry entry: dialog.items) {
                        // Only the base name from splitName is checked, so hiding adds a leading
                        // dot and unhiding removes one. With the box checked, "notes" becomes
                        // ".notes"; unchecked, ".notes" becomes "notes"; entries already in the
                        // wanted state are skipped.
                        String name = FileCrypto.splitName(entry.getName(), entry.isDirectory())[0];
                        if (name.startsWith(".") != checked) {
                            App.renameNote(dialog.activity, entry, checked ? ("." + name): name.substring(1), dialog.callback);
                        }
                    }
                }
                // The encryption box may be null, and then no confirmation is shown.
                if ((dialog.encryptedCheckBox != null) && (dialog.encryptedCheckBox.state != -1)) {
                    if (dialog.encryptedCheckBox.isChecked()) {
                        PropertiesDialog.confirmEncrypt(dialog.activity, dialog.items, dialog.callback);
                    } else {
                        PropertiesDialog.confirmDecrypt(dialog.activity, dialog.items, dialog.callback);
                    }
                }
                dialogInterface.cancel();
                break;
        }
    }
}
