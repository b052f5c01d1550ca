package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemePreferencesFragment;

public final class FolderPathChangeListener implements Preference.d {
    public final ThemePreferencesFragment settingsFragment;

    public FolderPathChangeListener(ThemePreferencesFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void a(Object newValue) {
        ThemePreferencesFragment settingsFragment = (ThemePreferencesFragment) this.settingsFragment;
        String path = newValue.toString();
        settingsFragment.updateCustomColorSummary(path);
    }
}
