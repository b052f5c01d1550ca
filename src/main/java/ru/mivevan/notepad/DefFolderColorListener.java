/*
 * Applies a colour chosen in the picker as the default folder colour: it stores the palette index,
 * not the colour value, refreshes the preference summary and closes the dialog.
 */
package ru.mivevan.notepad;

public final class DefFolderColorListener implements ColorPickerDialog.ColorSelectListener {
    public final ThemePreferencesFragment preferences;

    public DefFolderColorListener(ThemePreferencesFragment f) {
        preferences = f;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dlg, int color, int index) {
        ThemePreferencesFragment.setDefaultFolderColor(preferences, index);
        preferences.updateFolderColorSummary();
        dlg.dismissDialog();
    }
}
