package ru.mivevan.notepad;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
		for (int i = 0; i < screen.G(); i++) {
			Preference preference = screen.F(i);
			// Load the icon from its resource id if it is not loaded yet
			if (preference.m == null) {
				int iconRes = preference.l;
				// Zero is never a valid resource id, so nothing is loaded for it.
				if (iconRes != 0)
					preference.m = f.a_2.b(preference.c, iconRes);
			}
			Drawable icon = preference.m;
			if (icon != null)
				icon.setTint(accent);
		}
	}

	/**
	 * Only preferences inside categories are filtered. Visibility is changed and notified only
	 * when it differs, to avoid needless refreshes.
	 */
	public static void applySearchFilter(SettingsFragment settings) {
		for (int i = 0; i < settings.W.g.G(); i++) {
			Preference preference = settings.W.g.F(i);
			if (preference instanceof PreferenceCategory) {
				PreferenceCategory category = (PreferenceCategory) preference;
				for (int j = 0; j < category.G(); j++) {
					Preference p = category.F(j);
					boolean isVisible = settings.matchesSearch(p);
					if (p.y != isVisible) {
						p.y = isVisible;
						Preference.c_2 l = p.I;
						if (l != null)
							((androidx.preference.c_2) l).m();
					}
				}
			}
		}
		// Key preferences also depend on the encryption state, so they are re-evaluated after
		// filtering. Otherwise a search could show create and change key together.
		settings.updateKeyPreferences();
	}

	@Override
	public final void U() {
		F = true;
		p();
	}

	@Override
	public final void v0() {
		p0();
		app = (App) p().getApplication();
		u0(R.xml.preferences);
		//
		// Setup storage roots for path preferences
		final List<FileEntry> files = new ArrayList<>();
		FileEntry root = FileEntry.fromFile(new File("/"));
		// When / cannot be listed, /sdcard is offered instead. Either way, files always holds at
		// least one entry, which DatabasePathClickListener relies on.
		if (root.listFiles().length == 0) {
			// Root folder is not listable: offer /sdcard and the secondary storage root
			files.add(FileEntry.fromFile(new File("/sdcard")));
			File[] list = p().getExternalFilesDirs(null);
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
		tintPreferenceIcons(s(), W.g);
		p();

		// Database path
		databasePath = (DatabasePathPreference)i("DatabasePath");
		// Setup preference change listener
		databasePath.h = new PreferenceAcceptListener();
		databasePath.pathClickListener = new DatabasePathClickListener(this, files);

		databasePlace = (ListPreference)i("DatabasePlace");
		// Setup preference change listener
		databasePlace.g = new SearchModeListener(this);
		// The options must be added before onDatabasePlaceChanged, so that external2, custom and
		// contentProvider values are present when the stored place is looked up.
		addExternalPathOption(databasePlace);
		addCustomPathOption(databasePlace);
		addContentProviderOption(databasePlace);
		onDatabasePlaceChanged(null); // Set initial path and visibility
		updateDatabasePath();

		// Backup path
		backupPath = (DatabasePathPreference)i("BackupPath");
		// Setup preference change listener
		backupPath.h = new PreferenceAcceptAllListener();
		backupPath.pathClickListener = new StoragePickerListener(this);

		backupPlace = (ListPreference)i("BackupPlace");
		// Setup preference change listener
		backupPlace.g = new PreferenceChangeListener2(this);
		addExternalPathOption(backupPlace);
		addCustomPathOption(backupPlace);
		addContentProviderOption(backupPlace);
		if (Build.VERSION.SDK_INT >= 30 && backupPlace.X.equals("custom") && app.backupPath.startsWith("content://")) {
			backupPlace.H("contentProvider");
		}
		onBackupPlaceChanged(null); // Set initial path and visibility
		updateBackupPath();
		// The warning is shown only for app-folder places, and clearing App.ready keeps it from
		// repeating until the flag is set again.
		if (App.ready && (!backupPlace.X.equals("custom") && !backupPlace.X.equals("contentProvider"))) {
			// Notify about android 11 storage problems
			App.ready = false;
			DialogUtils.showHintOnce(p(), R.string.android11_backup_warning);
		}

		// Crypt keys
		createKeyPref = i("createKey");
		changeKeyPref = i("changeKey");
		clearKeyPref = i("clearKey");
		updateKeyPreferences();
		createKeyPref.h = new NewPasswordClickListener(this);
		changeKeyPref.h = new ImportPasswordClickListener(this);
		clearKeyPref.h = new DecryptPasswordClickListener(this);

		// Max backups
		maxBackupsPref = i("MaxStoredBackups");
		maxBackupsPref.h = new MaxBackupsClickListener(this);
		updateMaxBackupsSummary(null);

		// Color theme
		i("colorTheme").h = new ThemeSettingsClickListener(this);

		// Font sizes
		previewFontConfig = new FontSizeDialog();
		previewFontConfig.sampleText = app.getString(R.string.preview_text);
		previewFontConfig.title = app.getString(R.string.font_size);
		previewFontConfig.fontScale = App.listFontSizeRatio;
		previewFontConfig.sizeListener = new FontSizeListener(this);

		// List font size
		listFontSizePref = i("listFontSize");
		listFontSizePref.h = new ClearPreferenceListener(this);
		updateListFontSizeSummary(previewFontConfig.fontScale);

		// List Type Face
		listTypeFacePref = (ListPreference) i("listTypeFace");
		listTypeFacePref.g = new ListTypeFaceListener(this);
		String listTypeFaceName = app.prefs.getString("listTypeFace", "Sans");
		listTypeFacePref.A(listTypeFaceName);

		// Note font size
		noteFontConfig = new FontSizeDialog();
		noteFontConfig.sampleText = previewFontConfig.sampleText;
		noteFontConfig.title = previewFontConfig.title;
		noteFontConfig.fontScale = App.noteFontSizeRatio;
		noteFontConfig.sizeListener = new FontSizeSliderHandler(this);
		noteFontSizePref = i("noteFontSize");
		noteFontSizePref.h = new ResetPreferenceListener(this);
		updateNoteFontSizeSummary(noteFontConfig.fontScale);

		// Note Type Face
		noteTypeFacePref = (ListPreference) i("noteTypeFace");
		noteTypeFacePref.g = new PreferenceValueListener(this, 0);
		String noteTypeFaceName = app.prefs.getString("noteTypeFace", "Sans");
		noteTypeFacePref.A(noteTypeFaceName);

		i("centerListIcons").g = BooleanPreferenceListener.INSTANCE;
		i("hideTitle").g = new PreferenceValueListener(this, 1);
		i("autoEdit").g = new PreferenceChangeListener(this, 0);
		i("useMDToolbar").g = NotificationPrefListener.INSTANCE;

		// Auto-detect URL preference
		autoUrlPref = (MultiSelectListPreference)i("autoURLDetect");
		autoUrlPref.g = new PreferenceChangeListener(this, 1);
		updateAutoUrlSummary(null);

		// Date format
		dateFormatPref = (ListPreference) i("dateFormat");
		dateFormatPref.g = new PreferenceValueListener(this, 2);
		// format samples as labels
		CharSequence[] formats = dateFormatPref.W;
		// Entry 0 keeps a fixed label and the rest show a sample date in their own format. The
		// array has six slots, so the list must hold at most six formats.
		CharSequence[] formatSamples = new CharSequence[6];
		formatSamples[0] = E(R.string.list_with_choice);
		for (int i = 1; i < formats.length; i++) {
			formatSamples[i] = InsertDateDialogFragment.formatDate(formats[i].toString());
		}
		dateFormatPref.G(formatSamples);
		updateListPreferenceSummary(dateFormatPref, null);

		// Delay for auto-deletion of files from trash
		autoDeletePref = (ListPreference)i("AutoDeleteFilesFromTrash");
		autoDeletePref.g = new PreferenceChangeListener(this, 2);
		updateListPreferenceSummary(autoDeletePref, null);

		// Number of recent items
		recentCountPref = i("recent_count");
		recentCountPref.h = new RecentCountPrefHandler(this);
		updateRecentCountSummary(null);

		// Locale preference
		localePref = (ListPreference) i("locale");
		localePref.g = new PreferenceValueListener(this, 3);
		updateListPreferenceSummary(localePref, null);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.fragment_pref_menu, menu);
		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) p().getSystemService(Context.SEARCH_SERVICE);
		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(p().getComponentName()));
		// Both callbacks lower-case the query, which matchesSearch compares against lower-cased
		// text, so search ignores case.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public final void b(String query) {
				searchQuery = query.toLowerCase();
				applySearchFilter(SettingsFragment.this);
			}
			@Override
			public final void a(String query) {
				searchQuery = query.toLowerCase();
				applySearchFilter(SettingsFragment.this);
				if (!searchQuery.isEmpty()) {
					searchQuery.toLowerCase();
				}
			}
		});
	}

	/**
	 * Sets the DatabasePath summary from DatabasePlace: the app folder for internal and external places,
	 * otherwise the stored custom path. The "Notepad" folder is appended when missing.
	 */
	public final void updateDatabasePath() {
		Context context = p();
		String path = null;
		File dir = context.getExternalFilesDir(null); // App's own external files folder
		String place = databasePlace.X;
		String placePath = "";
		if (place.equals("internal")) {
			dir = p().getFilesDir();
			placePath = dir.getPath();
		} else if (place.equals("external")) {
			// getExternalFilesDir returns null when shared storage is unavailable, so the internal
			// files folder is used instead.
			if (dir == null) dir = p().getFilesDir();
			placePath = dir.getPath();
		} else if (place.equals("external2")) {
			// Use the secondary external files folder when available
			File[] list = p().getExternalFilesDirs(null);
			if ((list != null) && (list.length > 1) && (list[1] != null)) dir = list[1];
			else if (dir == null) dir = p().getFilesDir();
			placePath = dir.getPath();
		} else { // "custom" or "contentProvider"
			path = databasePath.V;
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
		databasePath.A(path);
		app.resolveDbRoot(p(), true);
	}

	/**
	 * update visibility of database path field, and "databasePath" preferences from "DatabasePlace" (valid value is expected)
	 *
	 * @param place if no string is given, then the stored "DatabasePlace" value is used
	 */
	public final void onDatabasePlaceChanged(String place) {
		// When place is null, the stored preference is read and the list's current value is the
		// default.
		if (place == null) place = app.prefs.getString("DatabasePlace", databasePlace.X);
		// show the current value in the settings screen
		int p = databasePlace.E(place);
		// A value missing from the list leaves the summary unchanged.
		if (p >= 0) {
			CharSequence label = databasePlace.V[p]; // Label for current place value
			databasePlace.A(label.toString());
		}
		// show path preference for custom or contentProvider path only
		boolean visible = place.equals("custom") || place.equals("contentProvider");
		databasePath.y(visible);
	}

	/**
	 * Sets the BackupPath summary from BackupPlace: the app folder for internal and external places,
	 * otherwise the stored custom path. The "NotepadBackups" folder is appended when missing.
	 */
	public final void updateBackupPath() {
		Context context = p();
		String path = null;
		File dir = context.getExternalFilesDir(null); // App's own external files folder
		String place = backupPlace.X;
		String placePath = "";
		if (place.equals("internal")) {
			dir = p().getFilesDir();
			placePath = dir.getPath();
		} else if (place.equals("external")) {
			if (dir == null) dir = p().getFilesDir();
			placePath = dir.getPath();
		} else if (place.equals("external2")) {
			// Use the secondary external files folder when available
			File[] list = p().getExternalFilesDirs(null);
			if ((list != null) && (list.length > 1) && (list[1] != null)) dir = list[1];
			else if (dir == null) dir = p().getFilesDir();
			placePath = dir.getPath();
		} else { // "custom" or "contentProvider"
			path = backupPath.V;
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
		backupPath.A(path);
		app.resolveBackupRoot(p());
	}

	/**
	 * update visibility of backup path field, and "backupPath" preferences from "BackupPlace" (valid value is expected)
	 *
	 * @param place if no string is given, then the value of backupPlace is used
	 */
	public final void onBackupPlaceChanged(String place) {
		// Unlike onDatabasePlaceChanged, a null place takes the list's current value, not the
		// stored preference.
		if (place == null) place = backupPlace.X;
		// this updates summary of backupPlace
		int p = backupPlace.E(place);
		if (p >= 0) {
			CharSequence label = backupPlace.V[p]; // Label for current place value
			backupPlace.A(label.toString());
		}
		// show path preference for custom or contentProvider path only
		boolean visible = place.equals("custom") || place.equals("contentProvider");
		backupPath.y(visible);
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
		listFontSizePref.A(Integer.toString((int) (ratio * 100)) + "%");
	}

	public final void updateNoteFontSizeSummary(float ratio) {
		noteFontSizePref.A(Integer.toString((int) (ratio * 100)) + "%");
	}

	public final void updateMaxBackupsSummary(String summary) {
		// "10" is shown when nothing has been stored yet.
		if (summary == null) summary = app.prefs.getString("MaxStoredBackups", "10"); // Default string summary
		maxBackupsPref.A(E(R.string.max_stored_backup) + summary);
	}

	public final void updateRecentCountSummary(String summary) {
		if (summary == null) summary = Integer.toString(MainActivity.recentCount); // Default numeric summary
		recentCountPref.A(E(R.string.recent_count_summary) + " - " + summary);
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
		autoUrlPref.A(summary);
	}

	/**
	 * Adds the custom path entry and its label to the preference (below Android 11 only).
	 */
	public final void addCustomPathOption(ListPreference list) {
		// R is API 30, so the custom option exists only below Android 11.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Disable list option for Android 11+
			ArrayList<CharSequence> labels = new ArrayList<>(Arrays.asList(list.V));
			ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.W));
			String label = E(R.string.database_place_custom);
			String value = "custom";
			labels.add(label);
			values.add(value);
			// Labels and values are appended together so the two arrays stay the same length and
			// index-aligned.
			CharSequence[] labelArray = labels.toArray(new CharSequence[labels.size()]);
			CharSequence[] valueArray = values.toArray(new CharSequence[values.size()]);
			list.G(labelArray);
			list.W = valueArray;
		}
	}

	/**
	 * Adds the content provider entry and its label to the preference
	 */
	public final void addContentProviderOption(ListPreference list) {
		ArrayList<CharSequence> labels = new ArrayList<>(Arrays.asList(list.V));
		ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.W));
		String label = E(R.string.content_provider);
		String value = "contentProvider";
		labels.add(label);
		values.add(value);
		CharSequence[] labelArray = labels.toArray(new CharSequence[labels.size()]);
		CharSequence[] valueArray = values.toArray(new CharSequence[values.size()]);
		list.G(labelArray);
		list.W = valueArray;
	}

	/**
	 * Adds the secondary external files folder option with label entry
	 */
	public final void addExternalPathOption(ListPreference list) {
		ArrayList<CharSequence> labels = new ArrayList<>(Arrays.asList(list.V));
		ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.W));
		File[] files = p().getExternalFilesDirs(null);
		if (files != null && files.length > 1 && files[1] != null && files[1].canWrite()) {
			// Add alternative external path option only if it is available
			String label = labels.get(1) + " 2";
			String value = "external2";
			labels.add(label);
			values.add(value);
			CharSequence[] labelArray = labels.toArray(new CharSequence[labels.size()]);
			CharSequence[] valueArray = values.toArray(new CharSequence[values.size()]);
			list.G(labelArray);
			list.W = valueArray;
		}
	}

	/**
	 * Sets the summary of the ListPreference to the label of the selected value
	 *
	 * @param defaultValue is taken from list if null passed
	 */
	public final void updateListPreferenceSummary(ListPreference list, String defaultValue) {
		if (defaultValue == null) defaultValue = list.X; // the selected value
		CharSequence summary;
		// show the current value in the settings screen
		int p = list.E(defaultValue);
		// An unknown value falls back to index 1, so the list must have at least two labels.
		if (p < 0) p = 1; // value not found: use the second label
		summary = list.V[p];
		list.A(summary.toString());
	}

	/**
	 * A preference asked to be visible stays hidden while it does not match the search query.
	 * Hiding is always applied.
	 */
	public final void setPreferenceVisible(Preference preference, boolean visible) {
		if (visible) {
			boolean isVisible = matchesSearch(preference);
			visible = isVisible;
		}
		if (preference.y != visible) {
			preference.y = visible;
			Preference.c_2 l = preference.I;
			if (l != null)
				((androidx.preference.c_2) l).m();
		}
	}

	public final boolean matchesSearch(Preference preference) {
		// Falls back to the i() text only when the j text does not match.
		Boolean matches = preference.j.toString().toLowerCase()
			.contains(searchQuery);
		if (!matches)
			matches = preference.i().toString().toLowerCase().contains(searchQuery);
		return matches;
	}
}
