/*
 * A shared listener that copies a switched boolean preference into the static
 * BackupListAdapter.useStandardLayout flag and lets the change be saved.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.BackupListAdapter;

public final class BooleanPreferenceListener implements Preference.OnPreferenceChangeListener {
    public static final BooleanPreferenceListener INSTANCE = new BooleanPreferenceListener();

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be a Boolean, and a null value would fail on unboxing.
        BackupListAdapter.useStandardLayout = (Boolean) newValue;
        return true;
    }
}
