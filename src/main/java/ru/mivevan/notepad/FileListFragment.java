/*
 * Shows a folder hierarchy as pages of a ViewPager, one page per folder from the root down to the
 * folder being viewed, with the page list held in the pager's NotePagerAdapter.pages. Sort options
 * and a packed view-mode int are read from and written to app.prefs under keys built by
 * initSortKeys. Page changes, text filtering and file-change broadcasts all lead to refreshPage
 * and updateUi, which keep the tab arrows, list order, scroll position and title in step. Scroll
 * positions and page labels are kept per page index and carried through the instance state bundle.
 * initSortKeys and layoutResId must be set before onCreateView, and a NotePagerAdapter must be
 * attached before any page lookup.
 */
package ru.mivevan.notepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Pattern;

import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import app.listeners.ActionCallback;
import app.listeners.DialogClickHandler;
import app.listeners.DialogClickListener;
import app.listeners.ListViewDialog;
import app.listeners.NotePagerAdapter;
import app.listeners.SortDialog;
import app.listeners.ThumbnailEntry;
import util.FileUtils;

/**
 * Shows a list of files.
 */
public class FileListFragment extends Fragment implements NoteActionListener {
	/**
	 * The hosting activity, set only if it implements the listener interface; updateUi calls
	 * refreshTitle on it without a null check.
	 */
	public app.listeners.NoteActionListener host;

	public App app;
	/**
	 * The first page's folder; syncRootFolder re-reads it from page 0 whenever that page object is
	 * replaced.
	 */
	public FileEntry rootFolder;
	/**
	 * Folder of the selected page; stays null until a page is selected or showFolder runs, and
	 * FileChangeReceiver dereferences it.
	 */
	public FileEntry currentFolder = null;
	public MenuItem addItem;
	/**
	 * Compiled from the search text in onTextEntered; null until text is first entered.
	 */
	public Pattern filterPattern = null;
	public FileChangeReceiver fileChangeReceiver;
	/**
	 * The root page index, for which getPathLabel returns "" and the previous-folder arrow is
	 * disabled.
	 */
	public static final int initialPageIndex = 0;

	/**
	 * Filled by initSortKeys, e.g. suffix "notes" gives "notes_SortAscending".
	 */
	public String sortAscendingKey;
	public String sortByTitleKey;
	public String sortByDateKey;
	public String sortByDate2Key;
	public String sortFoldersBelowKey;

	public SortDialog listSettings;
	/**
	 * Rebuilt by updateComparator; updateUi compares its class with the one the current list
	 * adapter uses.
	 */
	public Comparator<BackupListAdapter.FileItem> comparator;

	public ListViewDialog viewModeDialog;
	public String viewModeKey;

	/**
	 * Starts at -1, so on the first page change getListView returns null and resetChoiceMode does
	 * nothing.
	 */
	public int currentPage = -1;
	public ViewPager viewPager;
	/**
	 * Indexed by page position; grown by saveScrollPosition and trimmed by showFolder when the
	 * page chain is rebuilt.
	 */
	public ArrayList<ScrollPosition> scrollPositions = new ArrayList<ScrollPosition>();

	public int tabIconRes;
	public int titleRes;
	public int layoutResId;
	public int pageLayoutRes;
	public String query = "";
	/**
	 * Indexed by page position; positions past the end read as "" through getLabel.
	 */
	public ArrayList<String> pageLabels = new ArrayList<String>();
	
	/**
	 * Must run before onCreateView, because loadListSettings and the view-mode read in
	 * onCreateView use these keys.
	 */
	public final void initSortKeys(String suffix) {
		sortAscendingKey = suffix + "_" + "SortAscending";
		sortByTitleKey = suffix + "_" + "SortByTitle";
		sortByDateKey = suffix + "_" + "SortByDate";
		sortByDate2Key = suffix + "_" + "SortByDate2";
		sortFoldersBelowKey = suffix + "_" + "SortFoldersBelow";
		viewModeKey = suffix + "_ViewMode";
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		getActivity().unregisterReceiver(fileChangeReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (host == this) host = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// layoutResId has to name a layout that contains R.id.view_pager.
		final View view = inflater.inflate(layoutResId, container, false);

		setHasOptionsMenu(true);

		// Later calls that read app.prefs depend on this assignment, so they cannot run before
		// onCreateView.
		app = (App)getActivity().getApplication();
		if (getActivity() instanceof app.listeners.NoteActionListener) {
			host = (app.listeners.NoteActionListener) getActivity();
			host.setCurrentFragment(this);
		}
		
		listSettings = new SortDialog(this);

		// Settings are loaded before updateComparator so that the first comparator matches the
		// stored sort order.
		loadListSettings();
		listSettings.okListener = new DialogClickHandler(this, 0);
		updateComparator();

		viewModeDialog = new ListViewDialog();
		// The low 8 bits hold the view mode and bits 0x100 to 0x1000 hold the show flags; e.g.
		// 0x902 gives viewMode 2 with date and thumbnails shown and size, hidden and protected
		// off.
		int flags = app.prefs.getInt(viewModeKey, 5888);
		viewModeDialog.showDate = (flags & 0x100) != 0;
		viewModeDialog.showSize = (flags & 0x400) != 0;
		viewModeDialog.showHidden = (flags & 0x200) != 0;
		viewModeDialog.showProtected = (flags & 0x1000) != 0;
		viewModeDialog.showThumbnail = (flags & 0x800) != 0;
		viewModeDialog.viewMode = flags & 0xff;
		
		viewModeDialog.listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// After the new flags are stored, every page is refreshed, not only the visible
				// one.
				app.prefs.edit().putInt(viewModeKey, viewModeDialog.getFlags()).apply();
				refreshAllPages();
				dialog.dismiss();
			}
		};

		viewPager = view.findViewById(R.id.view_pager);
		
		// The hosting activity must be a MainActivity; linking its tab layout makes the tabs
		// follow the pager.
		MainActivity activity = (MainActivity) getActivity();
		activity.tabLayout.setupWithViewPager(viewPager);
				
		ViewPager.OnPageChangeListener onPageChangeListener = 
			new ViewPager.OnPageChangeListener()
		{
			@Override
			public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public final void onPageSelected(int position) {
				// currentPage still holds the page being left here, so that page's checked items
				// are cleared before the index moves.
				resetChoiceMode(getListView(currentPage));
				currentPage = position;
				// The page list and the pager share indexes, so the new position picks the folder
				// directly.
				currentFolder = getCurrentFiles().get(position);
				updateUi();
				// updateUi runs once now and once more after the queued messages, when the new
				// page's list view may be attached.
				scheduleUiUpdate();
			}

			@Override
			public final void onPageScrollStateChanged(int state) {}
		};
		viewPager.addOnPageChangeListener(onPageChangeListener);

		return view;
	}

	/**
	 * Skipped while the dialog is restoring. Sorting by title clears both time flags, and when no
	 * date key was ever stored, time sorting defaults to the opposite of title sorting; with no
	 * stored keys the result is ascending, by title, no time sort, folders above.
	 */
	public final void loadListSettings() {
		if (listSettings.restoring)
			return;

		listSettings.ascending		= app.prefs.getBoolean(sortAscendingKey, true);
		listSettings.sortByTitle	= app.prefs.getBoolean(sortByTitleKey, true);
		if (listSettings.sortByTitle) {
			listSettings.sortByTime = false;
			listSettings.sortByTime2 = false;
		}
		if (app.prefs.contains(sortByDateKey)) {
			listSettings.setSortByTime(app.prefs.getBoolean(sortByDateKey, false));
			listSettings.setSortByTime2(app.prefs.getBoolean(sortByDate2Key, false));
		} else {
			listSettings.setSortByTime(!listSettings.sortByTitle);
			listSettings.setSortByTime2(false);
		}
		listSettings.foldersBelow	= app.prefs.getBoolean(sortFoldersBelowKey, false);
	}

	/**
	 * Mirrors loadListSettings with the same keys and the same restoring guard; each value is
	 * written by its own edit and apply.
	 */
	public final void saveListSettings() {
		if (listSettings.restoring)
			return;

		app.prefs.edit().putBoolean(sortAscendingKey, listSettings.ascending).apply();
		app.prefs.edit().putBoolean(sortByTitleKey, listSettings.sortByTitle).apply();
		app.prefs.edit().putBoolean(sortByDateKey, listSettings.sortByTime).apply();
		app.prefs.edit().putBoolean(sortByDate2Key, listSettings.sortByTime2).apply();
		app.prefs.edit().putBoolean(sortFoldersBelowKey, listSettings.foldersBelow).apply();
	}

	public final void updateComparator() {
		SortDialog settings = this.listSettings;
		// Title beats time, and time beats the second time key. Each of the 12 combinations maps
		// to its own class, because updateUi spots changes by comparing classes. Example: not by
		// title, not by time, ascending, folders above gives DirsFirstNameOrSizeAsc.
		comparator = settings.sortByTitle
				? settings.ascending
						? settings.foldersBelow ? new BackupListAdapter.FilesFirstNameOrder() : new BackupListAdapter.DirsFirstNameOrder()
						: settings.foldersBelow ? new BackupListAdapter.FilesFirstNameDescOrder() : new BackupListAdapter.DirsFirstNameDescOrder()
				: settings.sortByTime
						? settings.ascending
								? settings.foldersBelow ? new BackupListAdapter.FilesFirstSizeAsc() : new BackupListAdapter.DirsFirstSizeAsc()
								: settings.foldersBelow ? new BackupListAdapter.FilesFirstSizeDesc() : new BackupListAdapter.DirsFirstSizeDesc()
						: settings.ascending
								? settings.foldersBelow ? new BackupListAdapter.FilesFirstNameOrSizeAsc() : new BackupListAdapter.DirsFirstNameOrSizeAsc()
								: settings.foldersBelow ? new BackupListAdapter.FilesFirstNameOrSizeDesc() : new BackupListAdapter.DirsFirstNameOrSizeDesc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_sortMode) {
			listSettings.show(getParentFragmentManager(), "");
		} else if (id == R.id.action_listViewMode) {
			viewModeDialog.show(getParentFragmentManager(), "");
		} 
		
		else if (id == R.id.action_selectAll) {
			// Null when the current page's list is not attached yet, in which case nothing is
			// checked.
			ListView listView = getCurrentListView();
			if (listView != null)
				for (int i = 0; i < listView.getAdapter().getCount(); ++i) {
					listView.setItemChecked(i, true);
				}
		} else
			return false;

		return true;
	}

	/**
	 * Keeps the list's choice mode but clears its checked state; lists in CHOICE_MODE_NONE are
	 * left alone.
	 */
	public static void resetChoiceMode(ListView listView) {
		if (listView != null) {
			int choiceMode = listView.getChoiceMode();

			if (choiceMode != ListView.CHOICE_MODE_NONE) {
				listView.clearChoices();
				// Switching the mode off and back makes the list drop its checked items.
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

				listView.setChoiceMode(choiceMode);
			}
		}
	}

	/**
	 * If a page with the folder's URI already exists, the pager just switches to it. Otherwise the
	 * chain is rebuilt from the folder upward by prepending parents until one is null or has the
	 * root's URI; e.g. root R and folder b under a gives [b], then [a, b], then [R, a, b] and
	 * position 2.
	 */
	public final void showFolder(FileEntry folder) {
		int position = -1;
	
		ArrayList<FileEntry> pages = getCurrentFiles();
		// Searches from the last page down, so the deepest match wins and position ends at -1 when
		// none matches.
		for (position = pages.size(); --position >= 0;) {
			if (pages.get(position).getUri().equals(folder.getUri()))
				break;
		}

		if (position < 0) {
			pages.clear();
			pages.add(0, folder);
			FileEntry childFolder = folder;
			// A null parent is still inserted at index 0 before the loop stops.
			do {
				childFolder = getParentFolder(childFolder);
				pages.add(0, childFolder);
			} while (childFolder != null && !childFolder.getUri().equals(rootFolder.getUri()));

			// Keeps fewer entries than pages; with 3 pages at most 2 remain, so the newly shown
			// deepest page has no saved position.
			while (scrollPositions.size() >= pages.size()) {
				scrollPositions.remove(scrollPositions.size() - 1);
			}

			position = pages.size() - 1;
			// The adapter is told about the new page count before setCurrentItem uses the new
			// position.
			viewPager.getAdapter().notifyDataSetChanged();
			
			MainActivity activity = (MainActivity) getActivity();
			activity.setTabIcon(tabIconRes);
		}
		currentFolder = folder;
		viewPager.setCurrentItem(position);
		updateUi();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateFloatingButton();
	}

	/**
	 * Unchecks the item at position and returns true when its name is "." or ".." or ends with
	 * ".locked", e.g. "notes.locked".
	 */
	public final boolean isNonSelectable(ListView listView, int position, boolean checked) {
		// With checked false the item is never inspected.
		if (!checked)
			return false;
		String fileTitle = ((BackupListAdapter.FileItem)listView.getAdapter()
				.getItem(position)).name;
		if (fileTitle.equals(".") ||
				fileTitle.equals(".."))
		{
			// The "." and ".." entries are not selectable.
			listView.setItemChecked(position, false);
			return true;
		}
		if (fileTitle.endsWith(".locked")) {
			listView.setItemChecked(position, false);
			return true;
		}
		return false;
	}

	public static void showMovedToast(Context context, ArrayList<FileEntry> selectedFiles, 
			FileEntry dirTo)
	{
		// One file picks the singular message, any other count the plural one.
		int idMoveResult = selectedFiles.size() == 1
				? R.string.file_moved_to_folder
				: R.string.files_moved_to_folder;
		String folderName = FileCrypto.decodeName(dirTo.getName(), true);
		DialogUtils.showToast(context, String.format(context.getString(idMoveResult), folderName), Toast.LENGTH_SHORT);
	}

	/**
	 * Refreshes only when the intent's "FileUri" extra equals the current folder's URI string;
	 * currentFolder must be non-null when a broadcast arrives.
	 */
	public final class FileChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (currentFolder.getUri().toString().equals(intent.getStringExtra("FileUri")))
				refreshCurrentPage();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; any exception during
			// registration is printed and not rethrown.
			fileChangeReceiver = new FileChangeReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("sampleuser.notepad.action.UPDATE_LIST");
			ContextCompat.registerReceiver(getActivity(), fileChangeReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState == null) return;

		scrollPositions.clear();
		// Reads at most 25 entries and stops at the first missing index. The key names must match
		// those written in onSaveInstanceState.
		for (int i = 0; i < 25; ++i) {
			if (!savedInstanceState.containsKey("saveTop" + i))
				break;
			ScrollPosition position = new ScrollPosition();
			position.top = savedInstanceState.getInt("saveTop" + i, 0);
			position.index = savedInstanceState.getInt("saveIndex" + i, 0);
			scrollPositions.add(position);
		}
		// Labels use the same 25-entry cap and stop at the first missing key.
		pageLabels.clear();
		for (int i = 0; i < 25; ++i) {
			if (!savedInstanceState.containsKey("label" + i))
				break;
			pageLabels.add(savedInstanceState.getString("label" + i));
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Keys are "saveTop", "saveIndex" and "label" followed by the page index; restoring reads
		// only indexes 0 to 24.
		for (int i = 0; i < scrollPositions.size(); ++i) {
			ScrollPosition position = scrollPositions.get(i);
			outState.putInt("saveTop" + i, position.top);
			outState.putInt("saveIndex" + i, position.index);
		}
		for (int i = 0; i < pageLabels.size(); ++i) {
			outState.putString("label" + i, pageLabels.get(i));
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshAllPages();
	}

	/**
	 * Order: arrows, then a re-sort when the sort order changed, then the saved scroll position,
	 * then the title, which is refreshed even when no list view is found.
	 */
	public void updateUi() {
		updateNavigationArrows();
		ListView listView = getCurrentListView();
		if (listView != null) {
			BackupListAdapter.FileListAdapter adapter = (BackupListAdapter.FileListAdapter)listView.getAdapter();
			
			// Because each sort combination has its own comparator class, a class mismatch means
			// the page was built with an older sort order.
			if (adapter.comparator.getClass() != this.comparator.getClass()) {
				refreshCurrentPage();
			}

			restoreScrollPosition();
		}

		host.refreshTitle(currentFolder);
	}

	public final void startFileTask(final ArrayList<FileEntry> selectedFiles) {
		// The picker starts at app.getCurrentDir under app.dbRoot and lists folders with the
		// current comparator; the chosen folder goes to an ActionCallback holding selectedFiles.
		DirectoryPickerDialog pickerDialog = new DirectoryPickerDialog(getActivity(), this.app.dbRoot,
				app.getCurrentDir(), comparator, this);
		pickerDialog.setTitle();
		pickerDialog.setButtonCaption();
		pickerDialog.onSelectListener = new ActionCallback(this, selectedFiles, 0);
		pickerDialog.show();
	}

	public final void refreshAllPages() {
		NotePagerAdapter adapter = (NotePagerAdapter) viewPager.getAdapter();
		for (int i = 0; i <= adapter.getCount() - 1; ++i) {
			refreshPage(i);
		}
	}

	/**
	 * The current page is the currently selected page of the view pager.
	 */
	public final void refreshCurrentPage() {
		// The root and current folder are resynced first so that refreshPage and the delayed
		// updateUi see the current page list.
		syncRootFolder();
		refreshPage(viewPager.getCurrentItem());
		scheduleUiUpdate();
	}

	public void refreshPage(int page) {}

	public final void syncRootFolder() {
		// Compares object identity, not URIs, so a new object for the same root folder also resets
		// currentFolder.
		if (rootFolder != getCurrentFiles().get(0)) {
			rootFolder = getCurrentFiles().get(0);
			currentFolder = getCurrentFiles().get(viewPager.getCurrentItem());
		}
	}

	/*
	 * Returns the label of the current page.
	 */
	public final String getCurrentLabel() {
		return getLabel(viewPager.getCurrentItem());
	}

	public final String getLabel(int position) {
		return position < pageLabels.size()	? pageLabels.get(position)	: "";
	}

	public final void setCurrentLabel(String label) {
		int position = viewPager.getCurrentItem();
		// Pads with empty labels up to position; e.g. setting page 3 with one stored label adds
		// three "" entries and then replaces the last.
		while (pageLabels.size() <= position) {
			pageLabels.add("");
		}
		pageLabels.set(position, label);
		refreshCurrentPage();
	}

	public final ListView getCurrentListView() {
		return getListView(viewPager.getCurrentItem());
	}

	public final ListView getListView(int position) {
		if (position < 0)
			return null;

		// Page layouts must tag their list views "lv" plus the page index, e.g. "lv2", for any
		// lookup here to succeed.
		String tag = "lv" + position;
		return viewPager.findViewWithTag(tag);
	}

	public String getPathLabel(final int position) {
		// The root page has an empty path label; other pages get a label of their folder relative
		// to rootFolder.
		if (position == initialPageIndex) {
			return "";
		} else {
			final ArrayList<FileEntry> files = getCurrentFiles();
			return FileCrypto.getPathLabel(rootFolder, files.get(position), false);
		}
	}

	public final ArrayList<FileEntry> getCurrentFiles() {
		return ((NotePagerAdapter) viewPager.getAdapter()).pages;
	}

	public FileEntry getParentFolder(FileEntry folder) {
		return folder.parent;
	}

	public void confirmDelete(final ArrayList<FileEntry> selectedFiles) {
		// One file asks the singular question, any other count the plural one; the listener
		// receives the same list.
		int idQuestion = selectedFiles.size() == 1 ? R.string.query_delete_file : R.string.query_delete_multiple_files;
		DialogUtils.showYesNoMessageRes(getActivity(), idQuestion, new DialogClickListener(this, selectedFiles, 0));
	}

	public final void scheduleUiUpdate() {
		// The Handler is bound to the calling thread's looper, so updateUi runs after the messages
		// already queued there.
		new Handler().post(new Runnable() {
			@Override
			public final void run() {
				updateUi();
			}
		});
	}

	public final void updateFloatingButton() {
		if (addItem != null) {
			// With the floating button hidden, the add item is always shown on the action bar;
			// otherwise it is never shown as an action.
			if (app.prefs.getBoolean("hideFloatingButton", false)) {
				addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		addItem = menu.findItem(R.id.action_add);
		updateFloatingButton();
	}

	public void setEmptyViewFor(View root, ListView listView) {
		// Page 0's list takes its empty view from android.R.id.empty and other pages from
		// R.id.empty; the list must already carry its tag.
		int emptyResId = listView.getTag().equals("lv0") 
				? android.R.id.empty
				: R.id.empty;
		View emptyView = root.findViewById(emptyResId);
		listView.setEmptyView(emptyView);
	}

	@Override
	public boolean movePage(int delta) {
		final int currentItem = viewPager.getCurrentItem();
		final int nextItem = currentItem + delta;
		if (nextItem >= 0 && nextItem < viewPager.getAdapter().getCount()) {
			viewPager.setCurrentItem(nextItem);
			updateNavigationArrows();
			return true;
		} else
			return false;
	}

	public final void updateNavigationArrows() {
		if (viewPager == null)
			return;
		if (viewPager.getAdapter() == null)
			return;
		final int currentItem = viewPager.getCurrentItem();
		MainActivity activity = (MainActivity) getActivity();
		
		// Previous is enabled above the root page and next below the last page.
		DialogUtils.setMenuItemEnabled(activity.prevDirItem, currentItem > initialPageIndex);
		DialogUtils.setMenuItemEnabled(activity.nextDirItem, currentItem < viewPager.getAdapter().getCount() - 1);
	}

	/**
	 * For each file, its companion is looked up before the copy, and when the copy succeeds the
	 * companion is copied too and paired with it. Returns true if at least one copy succeeded.
	 * Copies into a locked folder are encrypted while FileCrypto is not locked, with a toast on
	 * failure.
	 */
	public static boolean copyFilesTo(FileListFragment fileListFragment, ArrayList<FileEntry> selectedFiles, FileEntry dirTo) {
		boolean result = false;
		for (int i = 0; i < selectedFiles.size(); ++i) {
			FileEntry fileFrom = selectedFiles.get(i);

			final FragmentActivity activity = fileListFragment.getActivity();
			final FileEntry fileBackup = FileUtils.findCompanion(fileFrom, false);
			final FileEntry copyResult = FileUtils.copyToFolder(activity, fileFrom, dirTo);
			if (copyResult != null) {
				FileUtils.pairFiles(copyResult, FileUtils.copyToFolder(activity, fileBackup, dirTo));
				result = true;
			}
			if (App.isLocked(dirTo) && !FileCrypto.isLocked()) {
				if (!FileCrypto.encryptTree(activity, copyResult, true)) {
					DialogUtils.showToastRes(fileListFragment.getContext(), R.string.operation_failed);
				}
			}
		}
		return result;
	}

	/**
	 * Returns at once when no list is shown or it is empty; otherwise checks the visible rows
	 * after one second and schedules itself again while any thumbnail is still missing from the
	 * cache.
	 */
	public final void refreshThumbnails(final boolean loadImage) {
		ListView listView = getCurrentListView();
		if (listView == null || listView.getAdapter().isEmpty())
			return;
		new Handler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				boolean shouldRepeat = false;

				// Looked up again because the selected page may have changed during the delay.
				ListView listView = getCurrentListView();
				if (listView == null)
					return;
				int firstVisiblePosition = listView.getFirstVisiblePosition();
				for (int i = 0; i < listView.getChildCount(); ++i) {
					View child = listView.getChildAt(i);
					// Child i of the list shows adapter position firstVisiblePosition plus i.
					BackupListAdapter.FileItem fileItem = (BackupListAdapter.FileItem) listView.getAdapter()
							.getItem(firstVisiblePosition + i);

					if (FileUtils.hasThumbnail(fileItem.extension)) {
						ThumbnailEntry thumbnailEntry = BitmapUtils.bitmapCache.get(
								fileItem.file.getUri());
						// Only a cached real thumbnail that still matches the file counts; the
						// video placeholder bitmap or a missing or stale entry makes the check
						// repeat.
						if (thumbnailEntry != null && thumbnailEntry.bitmap != BitmapUtils.videoIcon.getBitmap()
								&& thumbnailEntry.matches(fileItem.file))
						{
							fileItem.icon = null;
							fileItem.loadIcon(loadImage);
							ImageView imageView = child
									.findViewById(R.id.imageView);
							// The new icon replaces only an image still showing the video
							// placeholder, found by identity with BitmapUtils.videoIcon.
							if (imageView != null && ((BitmapDrawable)imageView.getDrawable()) == BitmapUtils.videoIcon) {
								imageView.setImageDrawable(fileItem.icon);
								imageView.invalidate();
							}
						} else
							shouldRepeat = true;
					}
				}
				if (shouldRepeat)
					refreshThumbnails(loadImage);
			}
		}, 1000);
	}

	/**
	 * top is the first row's offset below the list padding, so a row at 40 px with 8 px padding
	 * stores 32; restoreScrollPosition passes index and top back to setSelectionFromTop.
	 */
	public final void saveScrollPosition() {
		int position = viewPager.getCurrentItem();
		if (position < 0)
			return;
		ListView listView = getListView(position);
		if (listView == null || listView.getAdapter() == null)
			return;

		// Pads the list with fresh entries so that index position exists.
		while (position >= scrollPositions.size()) {
			scrollPositions.add(new ScrollPosition());
		}
		ScrollPosition pos = scrollPositions.get(position);
		View child = listView.getChildAt(0);
		pos.top = (child == null) ? 0 : child.getTop() - listView.getPaddingTop();
		pos.index = listView.getFirstVisiblePosition();
	}

	public final void restoreScrollPosition() {
		int position = viewPager.getCurrentItem();
		AbsListView listView = getListView(position);
		if (listView != null) {
			// A page with no saved entry keeps whatever scroll it has.
			if (position >= scrollPositions.size())
				return;
			ScrollPosition pos = scrollPositions.get(position);
			listView.setSelectionFromTop(pos.index, pos.top);
		}
	}

	@Override
	public final void onPause() {
		ListView listView = getCurrentListView();
		// Checked items are cleared before the fragment pauses, so no selection survives a pause.
		resetChoiceMode(listView);

		super.onPause();
	}

	@Override
	public void onTextEntered(String newText) {
		// Stores the query, recompiles the filter and refreshes every page so each list applies
		// the new filter.
		query = newText;
		filterPattern = DialogUtils.compileSearchPattern(getActivity(), newText);

		refreshAllPages();
	}

	@Override
	public boolean editsNotes() {
		// True only when this object is a ListFragment.
		return this instanceof ListFragment;
	}
	
	/**
	 * Does nothing when the database is missing. Walks from the last page down to page 1, so
	 * removals do not shift pages still to be checked and the root page is never removed.
	 */
	public final void removeMissingPages() {
		if (app.isDbMissing())
			return;
		ArrayList<FileEntry> pages = getCurrentFiles();
		for (int i = pages.size() - 1; i > 0; i--) {
			if (!pages.get(i).exists()) {
				pages.remove(i);
			}
		}
		viewPager.getAdapter().notifyDataSetChanged();
		MainActivity activity = (MainActivity) getActivity();
		activity.setTabIcon(tabIconRes);
	}
	
	public final String getCurrentTitle() {
		String title;
		int position = viewPager.getCurrentItem();
		// Uses the pager's page title for a non-root page when tabs are hidden; otherwise the
		// fixed titleRes string.
		if (position != 0 && App.hideTabs) {
			title = viewPager.getAdapter().getPageTitle(position).toString();
		} else {
			title = getString(titleRes);
		}
		return title;
	}

	/**
	 * Saved scroll state of one page: index is the first visible adapter position and top its
	 * pixel offset.
	 */
	public final class ScrollPosition {
		public int top;
		public int index;
	}

	@Override
	public boolean onFabClick() {
		// Returning false reports the click as not handled.
		return false;
	}
	
	@Override
	public void onFabLongClick() {
		
	}

	@Override
	public boolean isFabVisible() {
		ListView listView = getCurrentListView();
		if (listView == null) {	
			return true;
		}
		// The button shows only while nothing is checked, or when no list is shown.
		return !(listView.getCheckedItemCount() != 0);
	}
}
