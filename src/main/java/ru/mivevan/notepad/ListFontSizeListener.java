/*
 * Stores each chosen list font ratio under "listFontSizeRatio" in the app preferences and has the
 * settings fragment update its summary with it.
 */
package ru.mivevan.notepad;

/**
 * Handles user changes in terms of font size.
 */

public final class ListFontSizeListener implements FontSizeDialog.FontSizeListener {

	public final SettingsFragment fragment;

	public ListFontSizeListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onSizeChanged(float ratio) {
		fragment.app.prefs.edit().putFloat("listFontSizeRatio", ratio).apply();
		fragment.updateListFontSizeSummary(ratio);
	}

}
