/*
 * Shows the notes tree as a swipeable stack of folder pages, one list per folder from the root
 * down to the open folder. The current folder is saved as a path relative to the root under the
 * "CurrentDir" preference and restored when the view is created. Each page's sort mode comes from
 * that folder's own properties or from the global list settings. Multi-select mode on a page runs
 * bulk actions (rename, share, move, copy, labels, encryption, delete) on the checked entries.
 * Delete either uses the base confirmation or moves entries to trash on a worker thread, and the
 * result is posted back to the UI thread.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import app.listeners.ActionCallback;
import app.listeners.DialogClickHandler;
import app.listeners.ListItemClickListener;
import app.listeners.NotePagerAdapter;
import app.listeners.SortDialog;
import storage.FileEntry;
import ru.mivevan.notepad.lite.R;
import util.FileUtils;

public class ListFragment extends FileListFragment
{
	public static final int DEFAULT_INDEX = 0;
	public MenuItem syncMenuItem;

	public ListFragment() {
		initSortKeys("List");
		layoutResId = R.layout.fragment_list;
		pageLayoutRes = R.layout.page_list_main;
		tabIconRes = R.drawable.ic_home;
		titleRes = R.string.app_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// With no database, the base view is returned as is, and the root, pager adapter and
		// current folder are never set.
		if (app.isDbMissing()) return view;

		rootFolder = app.dbRoot;
		NotePagerAdapter adapter = new NotePagerAdapter(this, app.dbRootHistory, pageLayoutRes);
		viewPager.setAdapter(adapter);
		// The saved relative path is resolved against the root here and written back by
		// saveCurrentDir, so the last open folder survives a restart.
		String currentDirName = app.prefs.getString("CurrentDir", "");
		currentFolder = FileUtils.findByPath(rootFolder, currentDirName);
		showFolder(currentFolder);
		((MainActivity) getActivity()).setTabIcon(tabIconRes);
		listSettings.okListener = new DialogClickHandler(this, 2);
		return view;
	}

	@Override
	public void setEmptyViewFor(View root, ListView listView)
	{
		super.setEmptyViewFor(root, listView);
			listView.setOnItemClickListener(new ListItemClickListener(this, listView));
		// The FAB hides only while a finger drags the list. On idle or fling it returns and
		// thumbnails are refreshed. The scroll position is saved on every state change, whether or
		// not the FAB is visible.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				if (((MainActivity) getActivity()).fabVisibility == View.VISIBLE) {
					if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
						((MainActivity) getActivity()).fab.hide();
					else {
						((MainActivity) getActivity()).fab.show();
						refreshThumbnails(BackupListAdapter.isIconsEnabled(viewModeDialog.getFlags()));
					}
				}

				saveScrollPosition();

			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				// Every action is refused when the open folder is encrypted and denied.
				if (FileCrypto.denyIfEncrypted(getActivity(), currentFolder))
					return false;

				final ArrayList<FileEntry> notesToChange = getCheckedNotes(ListFragment.this, listView);
				// An empty selection closes the action mode without acting.
				if (1 > notesToChange.size()) {
					mode.finish();
					return false;
				}

				// Single-item actions (rename, copy to clipboard, open with) use only this first
				// entry; onItemCheckedStateChanged shows them only when exactly one item is
				// checked.
				FileEntry note = notesToChange.get(0);
				switch (item.getItemId()) {
					case R.id.action_info:
						new PropertiesDialog(getActivity(), notesToChange, ListFragment.this).showProperties();
						break;
					case R.id.action_share:
						FileUtils.shareFiles(getActivity(), notesToChange);
						break;
					case R.id.action_rename:
						if (!note.exists())
							break;
						// The suggested name is the first part that splitName returns for the
						// decoded name.
						DialogUtils.showTextInputDialogRes(getActivity(), R.string.new_name,
								FileUtils.splitName(FileCrypto.decodeName(note.getName(), note.isDirectory()), note.isDirectory())[0],
								new NoteSaveListener(getActivity(), note, ListFragment.this));
						break;
					case R.id.action_copy_to_clipboard:
						String text = NoteFragment.readFileUtf8(getActivity(), note);
						App.copyToClipboard(getActivity(), text);
						break;
					case R.id.action_delete:
						confirmDelete(notesToChange);
						break;
					case R.id.action_changeColor:
						PropertiesDialog.showColorPicker(getActivity(), notesToChange, ListFragment.this);
						break;
					case R.id.action_changeLabels: {
						LabelsDialog labelsDialog = new LabelsDialog(getActivity());
						labelsDialog.listener = new ApplyLabelsTask(ListFragment.this, labelsDialog, notesToChange);
						if (app.labels.isEmpty()) {
							labelsDialog.addLabel();
							break;
						}
						// a label checked for only some of the notes gets the mixed state -1
						TreeSet<String> noteLabels = new TreeSet<>();
						labelsDialog.labelStates = new TreeMap<>();
						FileEntry firstNote = notesToChange.get(0);
						// States are seeded from the first note; every other note is then compared
						// label by label. Example: a label on the first note has state 1; if the
						// second note lacks it, contains is 0, so the state becomes -1 and stays
						// -1 for the remaining notes.
						LabelsFragment.loadLabelsFor(labelsDialog.activity, firstNote, noteLabels);
						labelsDialog.applyCheckedLabels(noteLabels);
						for (FileEntry otherNote : notesToChange) {
							if (otherNote != firstNote) {
								LabelsFragment.loadLabelsFor(labelsDialog.activity, otherNote, noteLabels);
								for (String label : labelsDialog.app.labels) {
									int contains = noteLabels.contains(label) ? 1 : 0;
									int state = labelsDialog.labelStates.get(label);
									if (state != -1 && contains != state)
										labelsDialog.labelStates.put(label, -1);
								}
							}
						}
						labelsDialog.show(getParentFragmentManager(), "");
						break;
					}
					case R.id.action_moveTo:
						// The picker is rooted at the database root and opens at the current
						// folder.
						DirectoryPickerDialog picker = new DirectoryPickerDialog(getActivity(), app.dbRoot, currentFolder, comparator, ListFragment.this);
						picker.setTitle();
						picker.setButtonCaption();
						picker.onSelectListener = new ActionCallback(ListFragment.this, notesToChange, 1);
						picker.show();
						break;
					case R.id.action_copy_to:
						startFileTask(notesToChange);
						break;
					case R.id.action_open_with:
						App.openWithExternalApp(getContext(), note);
						break;
					case R.id.action_encrypted:
						// The check mark mirrors the first checked note's lock state (set in
						// onItemCheckedStateChanged), so a checked item decrypts and an unchecked
						// one encrypts.
						if (item.isChecked())
							PropertiesDialog.confirmDecrypt(getActivity(), notesToChange, ListFragment.this);
						else
							PropertiesDialog.confirmEncrypt(getActivity(), notesToChange, ListFragment.this);
						break;
				}

				// Every handled action ends the selection mode.
				mode.finish();
				return true;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				mode.getMenuInflater().inflate(R.menu.fragment_list_context_menu, menu);
				// The labels action stays visible only while App.displayLabels is true.
				if (!App.displayLabels)
					menu.findItem(R.id.action_changeLabels).setVisible(false);

				// Tinting runs after the labels item is hidden, so it touches the final menu.
				ThemeHelper.tintMenuIcons(getContext(), menu, null);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false tells the framework the menu was not changed here; per-selection
				// updates happen in onItemCheckedStateChanged.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				// Leaving selection mode schedules a UI refresh.
				scheduleUiUpdate();
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
				int checkedCount = 0;
				if (isNonSelectable(listView, position, checked))
					return;

				// The title shows the number of checked items, for example "3".
				checkedCount = listView.getCheckedItemCount();
				mode.setTitle("" + checkedCount);

				Menu menu = mode.getMenu();
				MenuItem item = menu.findItem(R.id.action_copy_to_clipboard);
				item.setVisible(checkedCount == 1);

				item = menu.findItem(R.id.action_rename);
				item.setVisible(checkedCount == 1);

				item = menu.findItem(R.id.action_open_with);
				item.setVisible(checkedCount == 1);

				item = menu.findItem(R.id.action_encrypted);
				// The encryption toggle is disabled while FileCrypto is locked.
				DialogUtils.setMenuItemEnabled(item, !FileCrypto.isLocked());
				ArrayList<?> notesToChange = getCheckedNotes(ListFragment.this, listView);
				if (notesToChange.size() > 0)
					item.setChecked(App.isLocked((FileEntry)notesToChange.get(0)));

				scheduleUiUpdate();
			}
		});
	}

	@Override
	public void updateUi()
	{
		// The current folder's sort settings are loaded into listSettings before the comparator is
		// updated and the base refresh runs. The folder is saved afterwards.
		applySortMode(currentFolder);
		updateComparator();
		super.updateUi();
		saveCurrentDir();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!App.disableSwipe) {
			MainActivity activity = (MainActivity) getActivity();
		}
		// The sync item is created in onCreateOptionsMenu, so it can still be null here; when
		// present it is hidden again on every resume.
		if (syncMenuItem != null)
			syncMenuItem.setVisible(false);
	}

	@Override
	public boolean movePage(int delta)
	{
		// The folder is saved only when the base class actually moved to another page.
		if (super.movePage(delta)) {
			saveCurrentDir();
			return true;
		}
		return false;
	}

	public void saveCurrentDir()
	{
		String dirName = FileUtils.getRelativePath(currentFolder, rootFolder);
		app.prefs.edit().putString("CurrentDir", dirName).apply();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each handled item returns true; anything else goes to the base class.
		switch (item.getItemId()) {
			case R.id.action_addBookmark:
				BookmarksFragment.addBookmark(getActivity(), app, currentFolder);
				return true;

			case R.id.action_add:
				host.startNewNote();
				return true;

			case R.id.action_insertFromGallery:
				if (!FileCrypto.denyIfEncrypted(getActivity(), currentFolder)) {
					Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Request code 1 is matched in onActivityResult to save the picked image into
					// the current folder.
					startActivityForResult(pickImageIntent, 1);
				}
				return true;

			case R.id.action_sortMode:
				// Settings are loaded for the current folder first, so the dialog opens with that
				// folder's values.
				applySortMode(currentFolder);
				listSettings.show(getParentFragmentManager(), "");
				return true;

			case R.id.action_newFolder:
				onFabLongClick();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onFabLongClick() {
		if (FileCrypto.denyIfEncrypted(getActivity(), currentFolder))
			return;

		DialogUtils.showTextInputDialogRes(getActivity(), R.string.new_folder, "", new DialogUtils.TextInputListener() {
			@Override
			public void onTextEntered(String name) {
				// The page is refreshed only when the folder was created.
				if (App.createFolder(getContext(), currentFolder, name)) {
					refreshCurrentPage();
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_list_menu, menu);
		// Kept in a field so onResume can hide it again.
		syncMenuItem = menu.findItem(R.id.action_sync);
		syncMenuItem.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
			case Activity.RESULT_OK:
				// Only a successful result that carries a URI is handled; a cancel does nothing.
				if (data == null || data.getData() == null)
					return;

				if (requestCode == 1) {
					Uri uri = data.getData();
					Context context = getContext();
					ReceiveFragment.showSaveResult(context, ReceiveFragment.getFileFromUri(context, uri), currentFolder);
				}
				break;

			case Activity.RESULT_CANCELED:
				break;
		}
	}

	@Override
	public void confirmDelete(ArrayList<FileEntry> notesToDelete)
	{
		// A value of "0" uses the base class's confirmation. Any other value, including the
		// default "7" when unset, moves entries through deleteOrTrash on a worker thread.
		if (app.prefs.getString("AutoDeleteFilesFromTrash", "7").equals("0")) {
			super.confirmDelete(notesToDelete);
			return;
		}

		final ArrayList<FileEntry> files = notesToDelete;
		final Activity activity = getActivity();

		// While locked, one encrypted entry, or one with an encrypted child, cancels the whole
		// batch before the splash shows.
		if (FileCrypto.isLocked())
			for (int i = 0; i < files.size(); i++) {
				if (FileCrypto.denyIfEncrypted(activity, files.get(i))) {
					return;
				}
				if (FileCrypto.denyIfChildEncrypted(activity, files.get(i))) {
					return;
				}
			}

		DialogUtils.startSplash(activity);
		new Thread(new TrashHost(activity, files, this) {
			@Override public void run() {
				boolean success = true;
				try {
					for (int i = 0; i < files.size(); i++) {
						FileEntry file = files.get(i);
						// The loop stops at the first failed entry and reports failure. The
						// finally block posts MoveToTrashTask to the UI thread in all cases,
						// including an exception, so the splash always gets a result.
						if (!app.deleteOrTrash(file, false)) {
							success = false;
							return;
						}
					}
				} finally {
					activity.runOnUiThread(new MoveToTrashTask(this, success));
				}
			}
		}).start();
	}

	/**
	 * Returns the checked entries in ascending position order. Positions mapped to false, which
	 * the array can hold after unchecking, are skipped. Every adapter item must be a
	 * FileItem.
	 */
	public static ArrayList<FileEntry> getCheckedNotes(ListFragment listFragment, ListView listView)
	{
		ArrayList<FileEntry> checkedItems = new ArrayList<>();
		SparseBooleanArray positions = listView.getCheckedItemPositions();
		int count = positions.size();
		for (int i = 0; i < count; i++)
			if (positions.valueAt(i)) {
				// The cast assumes a FileItem at every checked position.
				FileEntry file = ((BackupListAdapter.FileItem) listView.getAdapter().getItem(positions.keyAt(i))).file;
				checkedItems.add(file);
			}

		return checkedItems;
	}

	@Override
	public void refreshPage(int pageNumber)
	{
		// Page numbers outside the pager's range are ignored.
		if (pageNumber < 0 || pageNumber >= viewPager.getAdapter().getCount())
			return;
		ArrayList<FileEntry> files = getCurrentFiles();
		FileEntry folder = files.get(pageNumber);
		// A page's next folder is the next path entry, and the last page gets null.
		FileEntry nextFolder = pageNumber + 1 < files.size() ? files.get(pageNumber + 1) : null;
		ListView listView = getListView(pageNumber);
		String label = getLabel(pageNumber);
		// The page's list view may not exist yet; then nothing is rebuilt.
		if (listView == null)
			return;

		// Sorting is loaded per page, so each folder uses its own or the global settings.
		applySortMode(folder);
		updateComparator();
		BackupListAdapter.FileListAdapter adapter = BackupListAdapter.buildFileAdapter(getActivity(), listView, rootFolder, folder, nextFolder,
																	   query, filterPattern, label, comparator, viewModeDialog.getFlags(), true);
		listView.setAdapter(adapter);
		restoreScrollPosition();
		refreshThumbnails(BackupListAdapter.isIconsEnabled(viewModeDialog.getFlags()));
	}

	public void applySortMode(FileEntry folder)
	{
		SortDialog settings = listSettings;
		Properties props = FileUtils.loadProperties(getContext(), folder);
		// Properties that can't be loaded count as no own mode, and the global settings are used.
		boolean isOwnMode = props != null && props.getProperty("OwnSortMode", "false").equals("true");
		if (isOwnMode) {
			settings.ascending = props.getProperty("SortAscending", "false").equals("true");
			// Sorting by title clears both time flags. The two setters that follow then apply the
			// stored date flags.
			if (settings.sortByTitle = props.getProperty("SortByTitle", "false").equals("true")) {
				settings.sortByTime = false;
				settings.sortByTime2 = false;
			}
			settings.setSortByTime(props.getProperty("SortByDate", "false").equals("true"));
			settings.setSortByTime2(props.getProperty("SortByDate2", "false").equals("true"));
			settings.foldersBelow = props.getProperty("SortFoldersBelow", "false").equals("true");
		} else
			loadListSettings();
		settings.ownSortMode = isOwnMode;
		// Only non-root folders may keep their own sort mode.
		settings.ownSortEnabled = folder != rootFolder;
	}

	/**
	 * The move-to-trash worker. MoveToTrashTask reads these fields on the UI thread when it is
	 * done: context is the MainActivity, files the entries moved, owner the list to reload.
	 */
	public abstract static class TrashHost implements Runnable {
		public final Context context;
		public final ArrayList<FileEntry> files;
		public final ListFragment owner;

		/**
		 * Stores the activity, the entries and the fragment to reload for MoveToTrashTask to read
		 * after the worker finishes.
		 */
		public TrashHost(Context context, ArrayList<FileEntry> files, ListFragment owner) {
			this.context = context;
			this.files = files;
			this.owner = owner;
		}
	}
}
