/*
 * Marks the backup place as changed and passes the new value, as a string, to the settings
 * fragment. It then posts updateBackupPath to run later on the current thread's looper; returning
 * true lets the new value be stored.
 */
package app.listeners;

import android.os.Handler;

import androidx.preference.Preference;

import ru.mivevan.notepad.SettingsFragment;

public final class PreferenceChangeListener2 implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;

    public PreferenceChangeListener2(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsFragment fragment = this.fragment;
        fragment.app.backupPathChanged = true;
        fragment.onBackupPlaceChanged(newValue.toString());
        (new Handler()).post(() -> this.fragment.updateBackupPath());
        return true;
    }
}
