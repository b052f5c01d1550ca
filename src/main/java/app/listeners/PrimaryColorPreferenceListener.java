/*
 * Opens the primary colour picker when its preference is clicked, setting its title and filling it
 * from ColorPalette.getColors with type 9 in night mode and 5 otherwise.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemePreferencesFragment;
import ru.mivevan.notepad.lite.R;

import ru.mivevan.notepad.ColorPalette;

public final class PrimaryColorPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ThemePreferencesFragment settings;

    public PrimaryColorPreferenceListener(ThemePreferencesFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        settings.primaryColorPicker.title = settings.getString(R.string.select_primary_color);
        int paletteType = ThemeHelper.isNightModeActive(settings.getContext()) ? 9 : 5;
        settings.primaryColorPicker.setColors(ColorPalette.getColors(paletteType));
        settings.primaryColorPicker.showColorPicker(settings.getContext());

        // Returning false reports the click to the Preference as not handled, unlike the accent
        // listener.
        return false;
    }
}
