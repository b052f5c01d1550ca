/*
 * Checks the entered password against the stored encrypted password and, if it unlocks, removes
 * encryption in the background. A splash is shown, and a worker thread then decrypts the database
 * root and the trash folder, clears the stored password and keys, and saves the settings. Whatever
 * the outcome, the worker posts PasswordOperationResult to the UI thread.
 */
package ru.mivevan.notepad;

import android.app.Activity;

import ru.mivevan.notepad.lite.R;

public final class PasswordVerifyCallback implements DialogUtils.TextInputListener {
    public final App app;
    public final Activity activity;
    public final DialogUtils.TextInputListener callback;
    public PasswordVerifyCallback(App app, Activity activity, DialogUtils.TextInputListener cb){
        this.app=app;
        this.activity=activity;
        this.callback=cb;
    }
    @Override
    public final void onTextEntered(final String password) {
        if(FileCrypto.unlock(password, app.encryptedPassword)){
            DialogUtils.startSplash(activity);
            // Folder decryption runs on a new thread so the UI thread stays free.
            new Thread(new PasswordChangeContext()).start();
        } else {
            DialogUtils.showToastRes(activity,R.string.invalid_password);
        }
    }

    /**
     * Background job; the result runnable reaches the callback's activity and listener through
     * outer.
     */
    public final class PasswordChangeContext implements Runnable {
        // enclosing callback, read by PasswordOperationResult
        public final PasswordVerifyCallback outer = PasswordVerifyCallback.this;

        @Override
        public final void run() {
            boolean success=false;
            try {
                // Decrypt working folder
                if (FileCrypto.decryptFolder(activity,app.dbRoot,null)) {
                    if (!FileCrypto.decryptFolder(activity,app.trashFolder,null)) {
                        // if failed - clear trash
                        FileCrypto.deleteEncrypted(app.trashFolder);
                    }

                    // A trash failure still counts as success, because the encrypted trash was
                    // deleted instead.
                    success=true;
                    // then update settings

                    app.encryptedPassword="";
                    // Keys are cleared only after the folder decryption above has finished.
                    FileCrypto.clearKeys();
                    app.settings.setProperty("EncrypedPassword", app.encryptedPassword);
                    app.settings.setProperty("PasswordCreated", DialogUtils.getUtcTimestamp());
                    app.saveSettings();
                }
            }finally {
                // This is in finally, so the UI is told even when decryption throws; in that case
                // success is still false.
                activity.runOnUiThread(new PasswordOperationResult(this,success));
            }
        }
    }
}
