package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemePreferencesFragment;
import ru.mivevan.notepad.lite.R;

import v3.ColorUtils;

public final class FolderColorPreferenceListener implements Preference.e_2 {
    public final ThemePreferencesFragment settingsFragment;

    public FolderColorPreferenceListener(ThemePreferencesFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean a(Preference p) {
        ThemePreferencesFragment settingsFragment = (ThemePreferencesFragment) this.settingsFragment;

        settingsFragment.folderColorPicker.title = settingsFragment.E(R.string.def_folder_color);
        // The colors are reset on every click, so a night-mode change between clicks switches
        // between palette 9 and palette 5.
        int themeIdx = ThemeHelper.isNightModeActive(settingsFragment.s()) ? 9 : 5;

        settingsFragment.folderColorPicker.setColors(ColorUtils.getPalette(themeIdx));
        settingsFragment.folderColorPicker.showColorPicker(settingsFragment.s());
        // Returning true marks the click as handled.
        return true; // Handled
    }
}
