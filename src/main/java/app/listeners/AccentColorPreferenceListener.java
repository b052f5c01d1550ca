/*
 * Opens the accent colour picker when its preference is clicked, loading it with one shade from
 * each of the first 16 palette rows, with the shade chosen by day or night mode.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemePreferencesFragment;
import ru.mivevan.notepad.lite.R;

import ru.mivevan.notepad.ColorPalette;

public final class AccentColorPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ThemePreferencesFragment settings;

    public AccentColorPreferenceListener(ThemePreferencesFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        settings.accentColorPicker.title = settings.getString(R.string.select_accent_color);
        // Column 3 in night mode and 1 otherwise, so COLORS needs at least 16 rows of at least 4
        // entries or the loop throws.
        int shade = ThemeHelper.isNightModeActive(settings.getContext()) ? 3 : 1;

        ColorPickerDialog picker = settings.accentColorPicker;
        int[] colors = new int[16];
        for (int i = 0; i <= 15; ++i) {
            colors[i] = ColorPalette.COLORS[i][shade];
        }
        picker.setColors(colors);
        settings.accentColorPicker.showColorPicker(settings.getContext());

        return true;
    }
}
