package ru.mivevan.notepad;

/**
 * Saves the primary color. A folder color that matched the old primary follows it to the new one.
 */
public final class ThemePrimaryColorListener implements ColorPickerDialog.ColorSelectListener {
    public final ThemePreferencesFragment preferences;

    public ThemePrimaryColorListener(ThemePreferencesFragment f) {
        preferences = f;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dlg, int position, int color) {
        // Update folder color auto-dependency
        int prevColor = preferences.app.prefs.getInt("ThemePrimaryColor", color);
        if (preferences.folderColorPicker.selectedIndex == prevColor) {
            ThemePreferencesFragment.setDefaultFolderColor(preferences, color);
            preferences.folderColorPicker.selectedIndex = color;
            preferences.updateFolderColorSummary();
        }

        preferences.app.prefs.edit().putInt("ThemePrimaryColor", color).apply();
        ThemePreferencesFragment.applyTheme(preferences);
        dlg.dismissDialog();
    }
}
