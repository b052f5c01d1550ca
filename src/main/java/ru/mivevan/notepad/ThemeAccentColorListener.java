/*
 * Saves the chosen palette index as the accent colour, rebuilds the theme from the primary and
 * accent pickers' selections, and closes the picker.
 */
package ru.mivevan.notepad;

public final class ThemeAccentColorListener implements ColorPickerDialog.ColorSelectListener {
    public final ThemePreferencesFragment preferences;

    public ThemeAccentColorListener(ThemePreferencesFragment f) {
        preferences = f;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dlg, int color, int index) {
        preferences.app.prefs.edit().putInt("ThemeAccentColor", index).apply();
        ThemePreferencesFragment.applyTheme(preferences);
        dlg.dismissDialog();
    }
}
