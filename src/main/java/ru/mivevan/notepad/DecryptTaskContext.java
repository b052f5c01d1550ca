package ru.mivevan.notepad;

import java.util.ArrayList;

import storage.FileEntry;

/**
 * Worker of DecryptPasswordCallback: decrypts the notes and the trash with the current key, stores
 * the new key and encrypts the same entries again. The result is posted by DecryptOperationResult.
 */
public final class DecryptTaskContext implements Runnable {
    public final DecryptPasswordCallback.NewPasswordConfirm inner;

    public DecryptTaskContext(DecryptPasswordCallback.NewPasswordConfirm inner) {
        this.inner = inner;
    }

    @Override
    public final void run() {
        DecryptPasswordCallback outer = inner.middle.outer;
        App app = outer.app;
        boolean success = false;
        try {
            ArrayList<FileEntry> changed = new ArrayList<>();
            if (FileCrypto.decryptFolder(outer.context, app.dbRoot, changed)) {
                // Trash that cannot be decrypted is emptied, as when the password is removed.
                if (!FileCrypto.decryptFolder(outer.context, app.trashFolder, changed)) {
                    FileCrypto.deleteEncrypted(app.trashFolder);
                }
                FileCrypto.clearKeys();
                FileCrypto.initKey(inner.password);
                app.encryptedPassword = FileCrypto.exportKeyData(inner.password);
                app.settings.setProperty("EncrypedPassword", app.encryptedPassword);
                app.settings.setProperty("PasswordCreated", DialogUtils.getUtcTimestamp());
                app.saveSettings();
                // Children come after their folder in the list, so encryptAll (last to first)
                // encrypts them before renaming the folder.
                FileCrypto.encryptAll(outer.context, changed, false);
                success = true;
            }
        } finally {
            outer.activity.runOnUiThread(new DecryptOperationResult(this, success));
        }
    }
}
