/*
 * Handles a tap on the database path preference and sets the app's dbPathChanged flag. For the
 * "contentProvider" place it launches the system folder-tree picker. Otherwise, if storage
 * permission is granted, it opens a DirectoryPickerDialog over the given storage roots and saves
 * the picked folder.
 */
package ru.mivevan.notepad;

import android.content.Intent;

import androidx.preference.Preference;

import java.util.List;

import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

/**
 * Find and select custom database path
 */
public final class DatabasePathClickListener implements Preference.OnPreferenceClickListener {
	public final SettingsFragment settings;
	public final List paths;

	public DatabasePathClickListener(SettingsFragment settings, List paths) {
		this.settings = settings;
		this.paths = paths;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// The flag is raised before any branch, so it stays set even when permission is missing or
		// the user cancels.
		settings.app.dbPathChanged = true;
		if (settings.databasePlace.getValue().equals("contentProvider")) {
			Intent requestDocumentTree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// The chosen tree comes back to the activity's onActivityResult under request code
			// 1041.
			settings.getActivity().startActivityForResult(
				// Title should appear in choose dialog as a caption
				Intent.createChooser(requestDocumentTree, settings.getString(R.string.app_name)),
				1041);
			return true;
		}
		if (!App.hasStoragePermission(settings.getActivity())) {
			DialogUtils.showMessageDialog(settings.getContext(), settings.getString(R.string.permissions_error_title), settings.getString(R.string.permissions_error));
			return true; // Notify only
		}
		// paths must hold at least one root, since get(0) throws on an empty list; the first root
		// is both the starting tab and the initial selection.
		DirectoryPickerDialog dialog = new DirectoryPickerDialog(settings.getActivity(), paths,
			(FileEntry)paths.get(0), null, null);
		// Both must run before show(), which reads buttonCaption when it builds the positive
		// button.
		dialog.setTitle();
		dialog.setButtonCaption();
		dialog.onSelectListener = new DirectoryPickerDialog.OnDirectorySelectedListener() {
			@Override
			public void onDirectorySelected(FileEntry dir) {
				String selectedPath = dir.getUri().getPath();
				// A folder failing either check only shows a toast, and the preference keeps its
				// old text.
				if (dir.canWrite() && dir.canRead()) {
					settings.databasePath.setText(selectedPath);
					settings.updateDatabasePath();
				} else {
					DialogUtils.showToastRes(settings.getContext(), R.string.new_db_path_error);
				}
			}
		};
		dialog.show();
		return true;
	}
}
