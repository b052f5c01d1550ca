/*
 * Opens the settings screen's folder color picker when its preference is tapped, titled for the
 * default folder color and filled with palette colors that suit the current day or night mode.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemePreferencesFragment;
import ru.mivevan.notepad.lite.R;

import ru.mivevan.notepad.ColorPalette;

public final class FolderColorPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ThemePreferencesFragment settingsFragment;

    public FolderColorPreferenceListener(ThemePreferencesFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference p) {
        ThemePreferencesFragment settingsFragment = this.settingsFragment;

        settingsFragment.folderColorPicker.title = settingsFragment.getString(R.string.def_folder_color);
        // Night mode picks palette shade 9 and day mode shade 5; the colors are set before
        // showing, so the picker opens with the right set.
        int shade = ThemeHelper.isNightModeActive(settingsFragment.getContext()) ? 9 : 5;
        settingsFragment.folderColorPicker.setColors(ColorPalette.getColors(shade));
        settingsFragment.folderColorPicker.showColorPicker(settingsFragment.getContext());

        return true; // Handled
    }
}
