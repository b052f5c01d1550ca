/*
 * On click, copies the rich-theme checkbox state into the static ThemeHelper.richTheme flag and
 * then reapplies the theme through ThemePreferencesFragment.applyTheme.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemePreferencesFragment;

public final class DefaultSettingsPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ThemePreferencesFragment settings;

    public DefaultSettingsPreferenceListener(ThemePreferencesFragment settings) {
        this.settings = settings;
    }

    @Override
    final public boolean onPreferenceClick(Preference preference) {
        // Set first, so the flag already holds the checkbox value when applyTheme runs.
        ThemeHelper.richTheme = settings.richThemePref.isChecked();
        ThemePreferencesFragment.applyTheme(settings);

        return true;
    }
}
