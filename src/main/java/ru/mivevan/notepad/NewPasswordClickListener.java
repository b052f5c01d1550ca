/*
 * Preference click handler that starts password creation by showing the new-password dialog and
 * handing the entry to CreatePasswordCallback, which asks for confirmation and stores the key.
 * Only when that succeeds does the settings fragment refresh its key preferences; a mismatch or
 * failure leaves them as they were.
 */
package ru.mivevan.notepad;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import ru.mivevan.notepad.lite.R;

public final class NewPasswordClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public NewPasswordClickListener(SettingsFragment fragment){
        this.fragment=fragment;
    }
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        FragmentActivity activity = fragment.getActivity();
        App app = fragment.app;
        DialogUtils.TextInputListener cb = new DialogUtils.TextInputListener() {
            @Override
            public final void onTextEntered(String s) {
                fragment.updateKeyPreferences();
            }
        };
        DialogUtils.showNumericInputDialog(activity,R.string.enter_newPassword,R.string.create_key_message,new CreatePasswordCallback(activity,app,cb));
        // True marks the click as handled.
        return true;
    }
}
