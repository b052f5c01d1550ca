/*
 * Preference click handler that asks for the previous password and passes it to
 * DecryptPasswordCallback, giving the activity as both of its first two context arguments. When
 * that flow completes, the settings fragment refreshes its key preferences.
 */
package ru.mivevan.notepad;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import ru.mivevan.notepad.lite.R;

public final class ImportPasswordClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public ImportPasswordClickListener(SettingsFragment fragment){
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
        DialogUtils.showNumericInputDialog(activity,R.string.enter_lastPassword,0,new DecryptPasswordCallback(app,activity,activity,cb));
        // True reports the click as consumed.
        return true;
    }
}
