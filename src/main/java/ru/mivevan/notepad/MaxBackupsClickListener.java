/*
 * Opens a number picker for the maximum count of kept backups, seeded from the "MaxStoredBackups"
 * preference with "10" as default; the entered number is stored back as a string and shown in the
 * settings summary.
 */
package ru.mivevan.notepad;

import androidx.preference.Preference;

import ru.mivevan.notepad.lite.R;

/**
 * Handles user clicks on the Maximum stored backups option.
 */
public final class MaxBackupsClickListener implements Preference.OnPreferenceClickListener {

	public final SettingsFragment fragment;

	public MaxBackupsClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// The value is kept as a string, so Integer.valueOf throws NumberFormatException on
		// non-numeric text.
		final int maxBackups = Integer.valueOf(fragment.app.prefs.getString("MaxStoredBackups", "10"));
		DialogUtils.showNumberPicker(fragment.getContext(), R.string.backup_rotation,
				R.string.max_stored_backup, 50, maxBackups, new DialogUtils.TextInputListener() {
			@Override
			public final void onTextEntered(String number) {
				fragment.app.prefs.edit().putString("MaxStoredBackups", number).apply();
				fragment.updateMaxBackupsSummary(number);
			}
		});
		// Returning true marks the click as handled.
		return true;
	}

}
