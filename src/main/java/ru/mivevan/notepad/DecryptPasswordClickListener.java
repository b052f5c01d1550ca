/*
 * Preference click handler that asks for the current password and hands it to
 * PasswordVerifyCallback, which checks it and then decrypts the folders and clears the stored
 * password. Once that flow calls back, the settings fragment refreshes its key-related
 * preferences.
 */
package ru.mivevan.notepad;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import ru.mivevan.notepad.lite.R;

public final class DecryptPasswordClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public DecryptPasswordClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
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
        DialogUtils.showNumericInputDialog(activity, R.string.enter_lastPassword, 0,
                new PasswordVerifyCallback(app, activity, cb));
        // Returning true marks the click as handled by this listener.
        return true;
    }
}
