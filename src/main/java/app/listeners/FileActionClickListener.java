package app.listeners;

import android.content.DialogInterface;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.PropertiesDialog;

/**
 * Handles a properties-dialog button. Mode 0 opens the colour picker for the selected items. Any
 * other mode applies the edited name and the hidden and encrypted settings.
 */
public final class FileActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final PropertiesDialog dialog;

    public FileActionClickListener(PropertiesDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch(mode) {
            case 0:
                PropertiesDialog dialogOuter = dialog;
                PropertiesDialog.showColorPicker(dialogOuter.activity, dialogOuter.items, dialogOuter.callback);
                break;
            default:
                PropertiesDialog dialogInner = dialog;
                // The name field is applied only when exactly one item is selected.
                if (dialogInner.items.size() == 1) {
                    App.renameNote(dialogInner.activity, dialogInner.items.get(0), dialogInner.nameEdit.getText().toString(), dialogInner.callback);
                }
                // a state of -1 leaves the hidden flag untouched
                if (dialogInner.hiddenCheckBox.state != -1) {
                    boolean checked = dialogInner.hiddenCheckBox.isChecked();
                    for (FileEntry entry: dialogInner.items) {
                        String name = FileCrypto.splitName(entry.getName(), entry.isDirectory())[0];
                        // Hidden means the base name starts with "."; only entries in the other
                        // state are renamed. Checked turns "notes" into ".notes"; unchecked drops
                        // the first character.
                        if (name.startsWith(".") != checked) {
                            App.renameNote(dialogInner.activity, entry, checked ? ("." + name): name.substring(1), dialogInner.callback);
                        }
                    }
                }
                // encryptedCheckBox may be null; the encryption step is then skipped.
                if ((dialogInner.encryptedCheckBox != null) && (dialogInner.encryptedCheckBox.state != -1)) {
                    if (dialogInner.encryptedCheckBox.isChecked()) {
                        PropertiesDialog.confirmEncrypt(dialogInner.activity, dialogInner.items, dialogInner.callback);
                    } else {
                        PropertiesDialog.confirmDecrypt(dialogInner.activity, dialogInner.items, dialogInner.callback);
                    }
                }
                dialogInterface.cancel();
                break;
        }
    }
}
