/*
 * Handles the first entry of a new numeric password by opening a second numeric dialog and
 * comparing the two entries. If they match, it resets the crypto keys, derives a key from the
 * password, and stores the exported key data in the app settings with a creation timestamp. It
 * then flags that a backup is needed and passes the password on to the optional callback. A
 * mismatch only shows a toast, so the whole flow has to be started again.
 */
package ru.mivevan.notepad;

import android.content.Context;

import ru.mivevan.notepad.lite.R;

public final class CreatePasswordCallback implements DialogUtils.TextInputListener {
    public final Context context;
    public final App app;
    public final DialogUtils.TextInputListener callback;
    public CreatePasswordCallback(Context context, App app, DialogUtils.TextInputListener cb){
        this.context=context;
        this.app =app;
        this.callback=cb;
    }
    @Override
    public final void onTextEntered(final String password) {
        // The confirmation listener captures the first entry as the final parameter password, so
        // the second dialog's text can be compared against it.
        DialogUtils.TextInputListener cb = new DialogUtils.TextInputListener() {
            @Override
            public final void onTextEntered(String password2) {
                if(!password.equals(password2)) {
                    DialogUtils.showToastRes(context,R.string.invalid_password);
                } else {
                    String exportedKey;
                    try {
                        // Keys are cleared before initKey so the new key replaces any key loaded
                        // earlier; the export then uses the same password.
                        FileCrypto.clearKeys();
                        FileCrypto.initKey(password);
                        exportedKey = FileCrypto.exportKeyData(password);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any failure nothing is saved and the callback is not called.
                        DialogUtils.showToastRes(context, R.string.operation_failed);
                        return;
                    }
                    // Settings are written only after every crypto step has succeeded, so a
                    // failure leaves the stored password data unchanged.
                    app.encryptedPassword=exportedKey;
                    app.settings.setProperty("EncrypedPassword", app.encryptedPassword);
                    app.settings.setProperty("PasswordCreated", DialogUtils.getUtcTimestamp());
                    app.saveSettings();
                    App.markBackupNeeded(context);
                    if(callback!=null){
                        callback.onTextEntered(password);
                    }
                }
            }
        };
        DialogUtils.showNumericInputDialog(context, R.string.enter_newPassword, R.string.create_key_message2, cb);
    }
}
