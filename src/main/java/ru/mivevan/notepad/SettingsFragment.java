package ru.mivevan.notepad;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.listeners.BooleanPreferenceListener;
import app.listeners.ClearPreferenceListener;
import app.listeners.InsertDateDialogFragment;
import app.listeners.ListTypeFaceListener;
import app.listeners.NotificationPrefListener;
import app.listeners.PreferenceAcceptAllListener;
import app.listeners.PreferenceAcceptListener;
import app.listeners.PreferenceChangeListener;
import app.listeners.PreferenceChangeListener2;
import app.listeners.PreferenceValueListener;
import app.listeners.ResetPreferenceListener;
import app.listeners.SearchModeListener;
import app.listeners.ThemeSettingsClickListener;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

/**
 * Settings screen. It adds the storage place options, wires a listener to each preference, keeps
 * summaries current and hides preferences that do not match the search query.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
	public static final int INITIAL_INDEX = 0;
	public DatabasePathPreference databasePath, backupPath;
	public ListPreference databasePlace, backupPlace;
	public FontSizeDialog previewFontConfig, noteFontConfig;
	public Preference listFontSizePref, noteFontSizePref, maxBackupsPref;
	public Preference createKeyPref, changeKeyPref, clearKeyPref, recentCountPref;
	public ListPreference localePref, autoDeletePref, dateFormatPref, listTypeFacePref, noteTypeFacePref;
	public MultiSelectListPreference autoUrlPref;
	public App app;
	public SearchView searchView;
	public MenuItem searchMenuItem; // The menu item for search
	public String searchQuery = "";

	/**
	 * Tints each child of screen with the theme's colorSecondary. A child with no drawable and a
	 * zero resource id has no icon and is skipped.
	 */
	public static void tintPreferenceIcons(Context context, PreferenceScreen screen) {
		final int accent = ThemeHelper.resolveThemeColor(context, R.attr.colorSecondary);
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			Drawable icon = preference.getIcon();
			if (icon != null)
				icon.setTint(accent);
		}
	}

	/**
	 * Only preferences inside categories are filtered. Visibility is changed and notified only
	 * when it differs, to avoid needless refreshes.
	 */
	public static void applySearchFilter(SettingsFragment settings) {
		for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
			Preference preference = settings.getPreferenceScreen().getPreference(i);
			if (preference instanceof PreferenceCategory) {
				PreferenceCategory category = (PreferenceCategory) preference;
				for (int j = 0; j < category.getPreferenceCount(); j++) {
					Preference p = category.getPreference(j);
					boolean isVisible = settings.matchesSearch(p);
					p.setVisible(isVisible);
				}
			}
		}
		// Key preferences also depend on the encryption state, so they are re-evaluated after
		// filtering. Otherwise a search could show create and change key together.
		settings.updateKeyPreferences();
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setHasOptionsMenu(true);
		app = (App) getActivity().getApplication();
		addPreferencesFromResource(R.xml.preferences);
		//
		// Setup storage roots for path preferences
		final List<FileEntry> files = new ArrayList<>();
		FileEntry root = FileEntry.fromFile(new File("/"));
		// When / cannot be listed, /sdcard is offered instead. Either way, files always holds at
		// least one entry, which DatabasePathClickListener relies on.
		if (root.listFiles().length == 0) {
			// Root folder is not listable: offer /sdcard and the secondary storage root
			files.add(FileEntry.fromFile(new File("/sdcard")));
			File[] list = getActivity().getExternalFilesDirs(null);
			if ((list != null) && (list.length > 1) && (list[1] != null)) {
				if (list[1].canWrite()) {
					List<String> segments = FileEntry.fromFile(list[1]).getUri().getPathSegments();
					// Take the first two path segments, e.g. storage/XXXX-XXXX
					if (segments.size() > 2 && segments.get(0).equalsIgnoreCase("storage")) {
						File file = new File(segments.get(0) + "/" + segments.get(1));
						root = FileEntry.fromFile(file);
						if (root.exists() && root.canRead() && root.listFiles() != null)
							files.add(root);
					}
				}
			}
		} else { // Root folder is listable
			files.add(root);
		}
		//
		tintPreferenceIcons(getContext(), getPreferenceScreen());

		// Database path
		databasePath = findPreference("DatabasePath");
		// Setup preference change listener
		databasePath.setOnPreferenceClickListener(new PreferenceAcceptListener());
		databasePath.clickListener = new DatabasePathClickListener(this, files);

		databasePlace = findPreference("DatabasePlace");
		// Setup preference change listener
		databasePlace.setOnPreferenceChangeListener(new SearchModeListener(this));
		// The options must be added before onDatabasePlaceChanged, so that external2, custom and
		// contentProvider values are present when the stored place is looked up.
		addExternalPathOption(databasePlace);
		addCustomPathOption(databasePlace);
		addContentProviderOption(databasePlace);
		onDatabasePlaceChanged(null); // Set initial path and visibility
		updateDatabasePath();

		// Backup path
		backupPath = findPreference("BackupPath");
		// Setup preference change listener
		backupPath.setOnPreferenceClickListener(new PreferenceAcceptAllListener());
		backupPath.clickListener = new StoragePickerListener(this);

		backupPlace = findPreference("BackupPlace");
		// Setup preference change listener
		backupPlace.setOnPreferenceChangeListener(new PreferenceChangeListener2(this));
		addExternalPathOption(backupPlace);
		addCustomPathOption(backupPlace);
		addContentProviderOption(backupPlace);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && backupPlace.getValue().equals("custom") && app.backupPath.startsWith("content://")) {
			backupPlace.setValue("contentProvider");
		}
		onBackupPlaceChanged(null); // Set initial path and visibility
		updateBackupPath();
		// The warning is shown only for app-folder places, and clearing App.showBackupWarning keeps it from
		// repeating until the flag is set again.
		if (App.showBackupWarning && (!backupPlace.getValue().equals("custom") && !backupPlace.getValue().equals("contentProvider"))) {
			// Notify about android 11 storage problems
			App.showBackupWarning = false;
			DialogUtils.showHintOnce(getActivity(), R.string.android11_backup_warning);
		}

		// Crypt keys
		createKeyPref = findPreference("createKey");
		changeKeyPref = findPreference("changeKey");
		clearKeyPref = findPreference("clearKey");
		updateKeyPreferences();
		createKeyPref.setOnPreferenceClickListener(new NewPasswordClickListener(this));
		changeKeyPref.setOnPreferenceClickListener(new ImportPasswordClickListener(this));
		clearKeyPref.setOnPreferenceClickListener(new DecryptPasswordClickListener(this));

		// Max backups
		maxBackupsPref = findPreference("MaxStoredBackups");
		maxBackupsPref.setOnPreferenceClickListener(new MaxBackupsClickListener(this));
		updateMaxBackupsSummary(null);

		// Color theme
		findPreference("colorTheme").setOnPreferenceClickListener(new ThemeSettingsClickListener(this));

		// Font sizes
		previewFontConfig = new FontSizeDialog();
		previewFontConfig.sampleText = app.getString(R.string.preview_text);
		previewFontConfig.title = app.getString(R.string.font_size);
		previewFontConfig.fontScale = App.listFontSizeRatio;
		previewFontConfig.sizeListener = new ListFontSizeListener(this);

		// List font size
		listFontSizePref = findPreference("listFontSize");
		listFontSizePref.setOnPreferenceClickListener(new ClearPreferenceListener(this));
		updateListFontSizeSummary(previewFontConfig.fontScale);

		// List Type Face
		listTypeFacePref = findPreference("listTypeFace");
		listTypeFacePref.setOnPreferenceChangeListener(new ListTypeFaceListener(this));
		String listTypeFaceName = app.prefs.getString("listTypeFace", "Sans");
		listTypeFacePref.setSummary(listTypeFaceName);

		// Note font size
		noteFontConfig = new FontSizeDialog();
		noteFontConfig.sampleText = previewFontConfig.sampleText;
		noteFontConfig.title = previewFontConfig.title;
		noteFontConfig.fontScale = App.noteFontSizeRatio;
		noteFontConfig.sizeListener = new FontSizeSliderHandler(this);
		noteFontSizePref = findPreference("noteFontSize");
		noteFontSizePref.setOnPreferenceClickListener(new ResetPreferenceListener(this));
		updateNoteFontSizeSummary(noteFontConfig.fontScale);

		// Note Type Face
		noteTypeFacePref = findPreference("noteTypeFace");
		noteTypeFacePref.setOnPreferenceChangeListener(new PreferenceValueListener(this, 0));
		String noteTypeFaceName = app.prefs.getString("noteTypeFace", "Sans");
		noteTypeFacePref.setSummary(noteTypeFaceName);

		findPreference("centerListIcons").setOnPreferenceChangeListener(BooleanPreferenceListener.INSTANCE);
		findPreference("hideTitle").setOnPreferenceChangeListener(new PreferenceValueListener(this, 1));
		findPreference("autoEdit").setOnPreferenceChangeListener(new PreferenceChangeListener(this, 0));
		findPreference("useMDToolbar").setOnPreferenceChangeListener(NotificationPrefListener.INSTANCE);

		// Auto-detect URL preference
		autoUrlPref = findPreference("autoURLDetect");
		autoUrlPref.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 1));
		updateAutoUrlSummary(null);

		// Date format
		dateFormatPref = findPreference("dateFormat");
		dateFormatPref.setOnPreferenceChangeListener(new PreferenceValueListener(this, 2));
		// format samples as labels
		CharSequence[] formats = dateFormatPref.getEntryValues();
		// Entry 0 keeps a fixed label and the rest show a sample date in their own format. The
		// array has six slots, so the list must hold at most six formats.
		CharSequence[] formatSamples = new CharSequence[6];
		formatSamples[0] = getString(R.string.list_with_choice);
		for (int i = 1; i < formats.length; i++) {
			formatSamples[i] = InsertDateDialogFragment.formatDate(formats[i].toString());
		}
		dateFormatPref.setEntries(formatSamples);
		updateListPreferenceSummary(dateFormatPref, null);

		// Delay for auto-deletion of files from trash
		autoDeletePref = findPreference("AutoDeleteFilesFromTrash");
		autoDeletePref.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 2));
		updateListPreferenceSummary(autoDeletePref, null);

		// Number of recent items
		recentCountPref = findPreference("recent_count");
		recentCountPref.setOnPreferenceClickListener(new RecentCountPrefHandler(this));
		updateRecentCountSummary(null);

		// Locale preference
		localePref = findPreference("locale");
		localePref.setOnPreferenceChangeListener(new PreferenceValueListener(this, 3));
		updateListPreferenceSummary(localePref, null);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.fragment_pref_menu, menu);
		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		// Both callbacks lower-case the query, which matchesSearch compares against lower-cased
		// text, so search ignores case.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public final boolean onQueryTextSubmit(String query) {
				searchQuery = query.toLowerCase();
				applySearchFilter(SettingsFragment.this);
				return true;
			}
			@Override
			public final boolean onQueryTextChange(String query) {
				searchQuery = query.toLowerCase();
				applySearchFilter(SettingsFragment.this);
				if (!searchQuery.isEmpty()) {
					searchQuery.toLowerCase();
				}
				return true;
			}
		});
	}

	/**
	 * Sets the DatabasePath summary from DatabasePlace: the app folder for internal and external places,
	 * otherwise the stored custom path. The "Notepad" folder is appended when missing.
	 */
	public final void updateDatabasePath() {
		Context context = getActivity();
		String path = null;
		File dir = context.getExternalFilesDir(null); // App's own external files folder
		String place = databasePlace.getValue();
		String placePath = "";
		if (place.equals("internal")) {
			dir = getActivity().getFilesDir();
			placePath = dir.getPath();
		} else if (place.equals("external")) {
			// getExternalFilesDir returns null when shared storage is unavailable, so the internal
			// files folder is used instead.
			if (dir == null) dir = getActivity().getFilesDir();
			placePath = dir.getPath();
		} else if (place.equals("external2")) {
			// Use the secondary external files folder when available
			File[] list = getActivity().getExternalFilesDirs(null);
			if ((list != null) && (list.length > 1) && (list[1] != null)) dir = list[1];
			else if (dir == null) dir = getActivity().getFilesDir();
			placePath = dir.getPath();
		} else { // "custom" or "contentProvider"
			path = databasePath.getText();
			// For custom places the fallback app.dbPath must be non-null, since the path is
			// dereferenced below.
			if (path == null) {
				path = app.dbPath;
			}
		}
		if (placePath.isEmpty()) {
			if (path.contains("://")) // Content URI
				path = Uri.parse(path).getPath();
		} else {
			path = placePath;
		}
		// Add "Notepad" subfolder if missing
		if (!path.endsWith("Notepad")) {
			if (!path.endsWith("/")) path += "/";
			path += "Notepad";
		}
		// The root is resolved only after the summary holds the final path.
		databasePath.setSummary(path);
		app.resolveDbRoot(getActivity(), true);
	}

	/**
	 * update visibility of database path field, and "databasePath" preferences from "DatabasePlace" (valid value is expected)
	 *
	 * @param place if no string is given, then the stored "DatabasePlace" value is used
	 */
	public final void onDatabasePlaceChanged(String place) {
		// When place is null, the stored preference is read and the list's current value is the
		// default.
		if (place == null) place = app.prefs.getString("DatabasePlace", databasePlace.getValue());
		// show the current value in the settings screen
		int index = databasePlace.findIndexOfValue(place);
		// A value missing from the list leaves the summary unchanged.
		if (index >= 0) {
			CharSequence label = databasePlace.getEntries()[index]; // Label for current place value
			databasePlace.setSummary(label.toString());
		}
		// show path preference for custom or contentProvider path only
		boolean visible = place.equals("custom") || place.equals("contentProvider");
		databasePath.setVisible(visible);
	}

	/**
	 * Sets the BackupPath summary from BackupPlace: the app folder for internal and external places,
	 * otherwise the stored custom path. The "NotepadBackups" folder is appended when missing.
	 */
	public final void updateBackupPath() {
		Context context = getActivity();
		String path = null;
		File dir = context.getExternalFilesDir(null); // App's own external files folder
		String place = backupPlace.getValue();
		String placePath = "";
		if (place.equals("internal")) {
			dir = getActivity().getFilesDir();
			placePath = dir.getPath();
		} else if (place.equals("external")) {
			if (dir == null) dir = getActivity().getFilesDir();
			placePath = dir.getPath();
		} else if (place.equals("external2")) {
			// Use the secondary external files folder when available
			File[] list = getActivity().getExternalFilesDirs(null);
			if ((list != null) && (list.length > 1) && (list[1] != null)) dir = list[1];
			else if (dir == null) dir = getActivity().getFilesDir();
			placePath = dir.getPath();
		} else { // "custom" or "contentProvider"
			path = backupPath.getText();
			if (path == null) {
				path = app.backupPath;
			}
		}
		if (placePath.isEmpty()) {
			if (path.contains("://")) // Content URI
				path = Uri.parse(path).getPath();
		} else {
			path = placePath;
		}
		// Add "NotepadBackups" subfolder if missing
		if (!path.endsWith("NotepadBackups")) {
			if (!path.endsWith("/")) path += "/";
			path += "NotepadBackups";
		}
		backupPath.setSummary(path);
		app.resolveBackupRoot(getActivity());
	}

	/**
	 * update visibility of backup path field, and "backupPath" preferences from "BackupPlace" (valid value is expected)
	 *
	 * @param place if no string is given, then the value of backupPlace is used
	 */
	public final void onBackupPlaceChanged(String place) {
		// Unlike onDatabasePlaceChanged, a null place takes the list's current value, not the
		// stored preference.
		if (place == null) place = backupPlace.getValue();
		// this updates summary of backupPlace
		int index = backupPlace.findIndexOfValue(place);
		if (index >= 0) {
			CharSequence label = backupPlace.getEntries()[index]; // Label for current place value
			backupPlace.setSummary(label.toString());
		}
		// show path preference for custom or contentProvider path only
		boolean visible = place.equals("custom") || place.equals("contentProvider");
		backupPath.setVisible(visible);
	}

	public final void updateKeyPreferences() {
		// Create key is offered only while no encrypted password is stored; change and clear only
		// while one is.
		final boolean encrypted = !app.encryptedPassword.isEmpty();
		setPreferenceVisible(createKeyPref, !encrypted);
		setPreferenceVisible(changeKeyPref, encrypted);
		setPreferenceVisible(clearKeyPref, encrypted);
	}

	public final void updateListFontSizeSummary(float ratio) {
		// The cast truncates, so a ratio of 1.25 shows "125%" and any fraction of a percent is
		// dropped.
		listFontSizePref.setSummary(Integer.toString((int) (ratio * 100)) + "%");
	}

	public final void updateNoteFontSizeSummary(float ratio) {
		noteFontSizePref.setSummary(Integer.toString((int) (ratio * 100)) + "%");
	}

	public final void updateMaxBackupsSummary(String summary) {
		// "10" is shown when nothing has been stored yet.
		if (summary == null) summary = app.prefs.getString("MaxStoredBackups", "10"); // Default string summary
		maxBackupsPref.setSummary(getString(R.string.max_stored_backup) + summary);
	}

	public final void updateRecentCountSummary(String summary) {
		if (summary == null) summary = Integer.toString(MainActivity.recentCount); // Default numeric summary
		recentCountPref.setSummary(getString(R.string.recent_count_summary) + " - " + summary);
	}

	public final void updateAutoUrlSummary(Set<String> values) {
		if (values == null) {
			HashSet<String> defaultUrlProtocols = new HashSet<String>();
			defaultUrlProtocols.add("www");
			defaultUrlProtocols.add("email");
			// The default set is www and email. The summary is the set's toString, for example
			// "[www, email]", and HashSet order is not fixed.
			values = app.prefs.getStringSet("autoURLDetect", defaultUrlProtocols);
		}
		String summary = values.toString();
		autoUrlPref.setSummary(summary);
	}

	/**
	 * Adds the custom path entry and its label to the preference (below Android 11 only).
	 */
	public final void addCustomPathOption(ListPreference list) {
		// R is API 30, so the custom option exists only below Android 11.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Disable list option for Android 11+
			ArrayList<CharSequence> labels = new ArrayList<>(Arrays.asList(list.getEntries()));
			ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.getEntryValues()));
			String label = getString(R.string.database_place_custom);
			String value = "custom";
			labels.add(label);
			values.add(value);
			// Labels and values are appended together so the two arrays stay the same length and
			// index-aligned.
			CharSequence[] labelArray = labels.toArray(new CharSequence[labels.size()]);
			CharSequence[] valueArray = values.toArray(new CharSequence[values.size()]);
			list.setEntries(labelArray);
			list.setEntryValues(valueArray);
		}
	}

	/**
	 * Adds the content provider entry and its label to the preference
	 */
	public final void addContentProviderOption(ListPreference list) {
		ArrayList<CharSequence> labels = new ArrayList<>(Arrays.asList(list.getEntries()));
		ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.getEntryValues()));
		String label = getString(R.string.content_provider);
		String value = "contentProvider";
		labels.add(label);
		values.add(value);
		CharSequence[] labelArray = labels.toArray(new CharSequence[labels.size()]);
		CharSequence[] valueArray = values.toArray(new CharSequence[values.size()]);
		list.setEntries(labelArray);
		list.setEntryValues(valueArray);
	}

	/**
	 * Adds the secondary external files folder option with label entry
	 */
	public final void addExternalPathOption(ListPreference list) {
		ArrayList<CharSequence> labels = new ArrayList<>(Arrays.asList(list.getEntries()));
		ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.getEntryValues()));
		File[] files = getActivity().getExternalFilesDirs(null);
		if (files != null && files.length > 1 && files[1] != null && files[1].canWrite()) {
			// Add alternative external path option only if it is available
			String label = labels.get(1) + " 2";
			String value = "external2";
			labels.add(label);
			values.add(value);
			CharSequence[] labelArray = labels.toArray(new CharSequence[labels.size()]);
			CharSequence[] valueArray = values.toArray(new CharSequence[values.size()]);
			list.setEntries(labelArray);
			list.setEntryValues(valueArray);
		}
	}

	/**
	 * Sets the summary of the ListPreference to the label of the selected value
	 *
	 * @param value is taken from list if null passed
	 */
	public final void updateListPreferenceSummary(ListPreference list, String value) {
		if (value == null) value = list.getValue(); // the selected value
		CharSequence summary;
		// show the current value in the settings screen
		int index = list.findIndexOfValue(value);
		// An unknown value falls back to index 1, so the list must have at least two labels.
		if (index < 0) index = 1; // value not found: use the second label
		summary = list.getEntries()[index];
		list.setSummary(summary.toString());
	}

	/**
	 * A preference asked to be visible stays hidden while it does not match the search query.
	 * Hiding is always applied.
	 */
	public final void setPreferenceVisible(Preference preference, boolean visible) {
		if (visible) {
			visible = matchesSearch(preference);
		}
		preference.setVisible(visible);
	}

	public final boolean matchesSearch(Preference preference) {
		// Falls back to the summary text only when the title text does not match.
		Boolean matches = preference.getTitle().toString().toLowerCase()
			.contains(searchQuery);
		if (!matches)
			matches = preference.getSummary().toString().toLowerCase().contains(searchQuery);
		return matches;
	}
}
