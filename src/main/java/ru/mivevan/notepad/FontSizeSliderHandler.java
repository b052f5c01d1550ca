/*
 * Saves each ratio reported by the font size dialog as noteFontSizeRatio in the fragment's
 * preferences, then refreshes that fragment's summary.
 */
package ru.mivevan.notepad;

public final class FontSizeSliderHandler implements FontSizeDialog.FontSizeListener {
    public final SettingsFragment fragment;

    public FontSizeSliderHandler(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSizeChanged(float ratio) {
        fragment.app.prefs.edit().putFloat("noteFontSizeRatio", ratio).apply();
        fragment.updateNoteFontSizeSummary(ratio);
    }
}
