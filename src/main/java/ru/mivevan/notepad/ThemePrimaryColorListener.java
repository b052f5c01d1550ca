/*
 * Handles a new primary colour. If the default folder colour still equals the previous primary
 * colour, it is moved to the new one as well. The primary index is then saved and the theme
 * rebuilt.
 */
package ru.mivevan.notepad;

public final class ThemePrimaryColorListener implements ColorPickerDialog.ColorSelectListener {
    public final ThemePreferencesFragment preferences;

    public ThemePrimaryColorListener(ThemePreferencesFragment f) {
        preferences = f;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dlg, int color, int index) {
        // Update folder color auto-dependency
        int prevIndex = preferences.app.prefs.getInt("ThemePrimaryColor", index);
        if (preferences.folderColorPicker.selectedIndex == prevIndex) {
            ThemePreferencesFragment.setDefaultFolderColor(preferences, index);
            preferences.folderColorPicker.selectedIndex = index;
            preferences.updateFolderColorSummary();
        }

        // Saved after the comparison above, which needs the old value.
        preferences.app.prefs.edit().putInt("ThemePrimaryColor", index).apply();
        ThemePreferencesFragment.applyTheme(preferences);
        dlg.dismissDialog();
    }
}
