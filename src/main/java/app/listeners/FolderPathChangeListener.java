/*
 * Updates the custom color summary with the new preference value as text; returning true lets the
 * preference framework store that value.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemePreferencesFragment;

public final class FolderPathChangeListener implements Preference.OnPreferenceChangeListener {
    public final ThemePreferencesFragment settingsFragment;

    public FolderPathChangeListener(ThemePreferencesFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        this.settingsFragment.updateCustomColorSummary(newValue.toString());
        return true;
    }
}
