/*
 * Shows an AlertDialog for browsing folders, with one tab per root in items and a list built by
 * BackupListAdapter from currentDir (the tab's root) and selectedDir (the folder being browsed).
 * Tapping a directory makes it selectedDir and rebuilds the title and list. Switching tabs saves
 * the current tab's selectedDir in lastSelectedByDir, keyed by root URI, and restores the new
 * tab's folder. Callers set title and caption before show(). updateTitle and updateAdapter work
 * only after show() has created dialog and listView.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import app.listeners.DialogClickHandler;
import app.listeners.SwitchClickListener;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

public final class DirectoryPickerDialog {
	public OnDirectorySelectedListener onSelectListener;
	public Context context;
	public FileEntry currentDir;
	public FileEntry selectedDir;
	public Comparator<BackupListAdapter.FileItem> comparator;
	public ArrayList<FileEntry> items;
	public String title;
	public String buttonCaption;
	public NoteActionListener callback;
	public AlertDialog dialog;
	public ListView listView;
	/**
	 * Maps each tab root's URI to the folder last browsed in that tab; Uri is Comparable, so it
	 * can key a TreeMap.
	 */
	public TreeMap<Uri, FileEntry> lastSelectedByDir =
		new TreeMap<>();

	{
		// This initializer runs before either constructor body, so items and the default
		// comparator already exist when the constructors use them.
		items = new ArrayList<>();
		comparator = new BackupListAdapter.DirsFirstNameOrder();
	}

	public DirectoryPickerDialog(Context context, FileEntry baseDir,
		FileEntry currentDir,
		Comparator<BackupListAdapter.FileItem> comparator,
		NoteActionListener callback) {
		// The delegated call gets a null list, so it leaves items empty and currentDir unset; this
		// constructor then adds baseDir as the only root.
		this(context, (List<FileEntry>)null, currentDir, comparator, callback);
		items.add(baseDir);
		this.currentDir = items.get(0);
	}

	public DirectoryPickerDialog(Context context, List<FileEntry> files,
		FileEntry currentDir,
		Comparator<BackupListAdapter.FileItem> comparator,
		NoteActionListener callback) {
		super();
		// With a null or empty list, items stays empty and currentDir stays null.
		if (files != null && files.size() > 0) {
			items.addAll(files);
			this.currentDir = files.get(0);
		}
		// selectedDir comes from the currentDir argument, while the currentDir field is the first
		// root. For example, DatabasePathClickListener passes paths.get(0), so both start on the
		// first root.
		this.selectedDir = currentDir;
		this.context = context;
		this.callback = callback;
		// Default caption; setButtonCaption replaces it if called before show().
		buttonCaption = context.getString(android.R.string.ok);
		if (comparator != null) {
			this.comparator = comparator;
		}
	}

	public final void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNeutralButton(R.string.new_folder_short, /*listener=*/null);
		builder.setNegativeButton(android.R.string.cancel, /*listener=*/null);
		builder.setPositiveButton(buttonCaption, new DialogClickHandler(this, 1));
		LinearLayout container = new LinearLayout(context);
		ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(containerParams);
		container.setOrientation(LinearLayout.VERTICAL);
		final TabLayout tabs = new TabLayout(context, null);
		tabs.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		for (FileEntry dir : items) {
			TabLayout.Tab tab = tabs.newTab();
			tab.setText(dir.getName());
			// Only the first tab is added as selected.
			tabs.addTab(tab, tabs.getTabCount() == 0); // Selects the first tab
		}
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Save last selected folder of the current tab
				lastSelectedByDir.put(currentDir.getUri(), selectedDir);
				// Tabs were added in items order, so a tab's position is its index in items.
				FileEntry dir = items.get(tab.getPosition()); // Index by order
				// Reference comparison: reselecting the current root keeps the browsed folder.
				if (dir != currentDir) {
					// Restore the folder last selected in this tab
					currentDir = dir;
					selectedDir = lastSelectedByDir.get(currentDir.getUri());
					// A tab visited for the first time starts at its root.
					if (selectedDir == null) selectedDir = currentDir;
					updateTitle();
					updateAdapter();
				}
				DialogUtils.logDebug("tab: " + tabs.getSelectedTabPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		tabs.setBackground(null);
		// Adapt tab colors from theme in context
		final int fillColor = ThemeHelper.resolveThemeColor(context, R.attr.colorOnSurface);
		final int textColor = ThemeHelper.resolveThemeColor(context, R.attr.colorAccent);
		tabs.setTabTextColors(textColor, fillColor);
		tabs.setSelectedTabIndicatorColor(fillColor);
		// A single root hides the tab bar.
		if (items.size() == 1) {
			tabs.setVisibility(View.GONE);
		} else {
			if (currentDir != null) {
				int index = items.indexOf(currentDir);
				TabLayout.Tab tab = tabs.getTabAt(index);
				tab.select(); // Select
			}
		}
		container.addView(tabs);
		listView = new ListView(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(lp);
		listView.setDivider(null);
		// Needs listView, so it follows its creation; updateTitle waits for dialog, created just
		// below.
		updateAdapter();
		container.addView(listView);
		dialog = builder.create();
		// Define layout after dialog creation
		dialog.setView(container);
		updateTitle();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
				BackupListAdapter.FileItem item =
					(BackupListAdapter.FileItem)listView.getAdapter().getItem(position);
				// Taps on plain files are ignored.
				if (item.file.isDirectory()) {
					selectedDir = item.file;
					updateTitle();
					updateAdapter();
				}
			}
		});
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new SwitchClickListener(this, 0));
	}

	public final void setButtonCaption() {
		this.buttonCaption = context.getString(R.string.select_btn_caption);
	}

	public final void setTitle() {
		this.title = context.getString(R.string.select_directory);
	}

	public final void updateTitle() {
		// A root itself gets the fixed title; any deeper folder shows its path relative to the tab
		// root.
		if (items.contains(selectedDir)) {
			dialog.setTitle(title);
		} else { // show path of the selected folder relative to the tab root
			dialog.setTitle(FileCrypto.getPathLabel(currentDir, selectedDir, true));
		}
	}

	public final void updateAdapter() {
		// Builds a new adapter on every call, so the list always mirrors the current selectedDir.
		ListAdapter adapter = BackupListAdapter.buildAdapter(context, currentDir, selectedDir,
			comparator, 4608);
		listView.setAdapter(adapter);
	}

	/**
	 * Observe which directory the user select
	 */
	public interface OnDirectorySelectedListener {
		/**
		 * Called after the user has selected the directory.
		 *
		 * @param selectedDir The directory which user select
		 */
		void onDirectorySelected(FileEntry selectedDir);
	}
}
