/*
 * Runs the password change as a chain of three dialog listeners. The current password is checked,
 * then the new one is typed, then typed again. Only when both entries match is the splash shown
 * and the re-encryption started on a new thread. Each step holds the one before it, so the worker
 * reaches the app, context and activity through middle.outer.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;

import ru.mivevan.notepad.lite.R;

/**
 * Changes the password: checks the current one, asks the new one twice, then DecryptTaskContext
 * re-encrypts the data with the new key on a background thread.
 */
public final class DecryptPasswordCallback implements DialogUtils.TextInputListener {
    public final App app;
    public final Context context;
    public final Activity activity;
    public final DialogUtils.TextInputListener callback;

    public DecryptPasswordCallback(App app, Context context, Activity activity, DialogUtils.TextInputListener cb) {
        this.app = app;
        this.context = context;
        this.activity = activity;
        this.callback = cb;
    }

    @Override
    public final void onTextEntered(String password) {
        // unlock leaves the current key loaded, which is needed to decrypt the data.
        if (FileCrypto.unlock(password, app.encryptedPassword)) {
            DialogUtils.showNumericInputDialog(activity, R.string.enter_newPassword, R.string.create_key_message, new NewPasswordInput());
        } else {
            // A wrong current password only shows a toast and ends the chain.
            DialogUtils.showToastRes(activity, R.string.invalid_password);
        }
    }

    public final class NewPasswordInput implements DialogUtils.TextInputListener {
        /**
         * Lets the static confirm step and the worker reach the enclosing callback.
         */
        public final DecryptPasswordCallback outer = DecryptPasswordCallback.this;

        @Override
        public final void onTextEntered(String password) {
            // The first entry is carried into the confirm step, which compares it with the second.
            DialogUtils.showNumericInputDialog(activity, R.string.enter_newPassword, R.string.create_key_message2, new NewPasswordConfirm(this, password));
        }
    }

    public static final class NewPasswordConfirm implements DialogUtils.TextInputListener {
        public final NewPasswordInput middle;
        public final String password;

        public NewPasswordConfirm(NewPasswordInput middle, String password) {
            this.middle = middle;
            this.password = password;
        }

        @Override
        public final void onTextEntered(String password2) {
            // On a mismatch nothing changes.
            if (!password.equals(password2)) {
                DialogUtils.showToastRes(middle.outer.activity, R.string.invalid_password);
                return;
            }
            DialogUtils.startSplash(middle.outer.activity);
            // The work runs off the UI thread, and DecryptTaskContext posts the result back to the
            // activity.
            new Thread(new DecryptTaskContext(this)).start();
        }
    }
}
