/*
 * Lists backup archives page by page in a pager and runs backup, restore, import and export on
 * them. The first page is backupRoot. Tapping a zip extracts it into a "tmp_backup" folder in
 * internal storage, which opens as a page you can browse, and clearTempBackup deletes that folder
 * and resets the pages to the root. tempBackupFile and tempBackupSource are shared between the
 * click handler, clearTempBackup, getParentFolder and getPathLabel. New backups go through
 * RestoreCheckTask and restores through ZipRestoreTask, each on its own thread behind a splash.
 * Import and export use the document picker, and its results come back in onActivityResult under
 * request codes 1099 and 1100.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import util.FileUtils;
import storage.FileEntry;
import app.listeners.NotePagerAdapter;
import app.listeners.RestoreCheckTask;
import app.listeners.RestoreConfirmListener;
import app.listeners.ZipRestoreTask;
import ru.mivevan.notepad.lite.R;

public class RestoreFragment extends FileListFragment {
    public static final int DEFAULT_VALUE = 0;
	/**
	 * Set when the export picker is launched and read when its result arrives, so it must outlive
	 * the picker round trip.
	 */
	public FileEntry exportSourceFile;
	public MenuItem syncMenuItem;
	public MenuItem listViewModeItem;
	/**
	 * Extracted folder of the zip currently open as a page, or null when none is open.
	 */
	public FileEntry tempBackupFile = null;
	/**
	 * The zip that tempBackupFile was extracted from, used for its parent and its display name.
	 */
	public FileEntry tempBackupSource = null;
	/**
	 * Overwritten from the "MaxStoredBackups" preference on every refreshPage, so this initial
	 * value only holds until the first refresh.
	 */
	public int maxStoredBackups = 100;

	public RestoreFragment() {
        initSortKeys("Backup");
        layoutResId = R.layout.fragment_restore;
        pageLayoutRes = R.layout.page_list_restore;
        tabIconRes = R.drawable.ic_restore;
        titleRes = R.string.backup_and_restore;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_restore_menu, menu);
		// The sync action is never shown on this screen; onResume hides it again as well.
		syncMenuItem = menu.findItem(R.id.action_sync);
		syncMenuItem.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
		listViewModeItem = menu.findItem(R.id.action_listViewMode);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_add:
				// Starts a new backup; onFabClick's return value is not used here.
				onFabClick();
				break;
			case R.id.action_import_backup:
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/zip");
				// Request code 1099 marks an import; onActivityResult copies the chosen zip into
				// backupRoot.
				startActivityForResult(Intent.createChooser(intent, getActivity().getString(R.string.import_from)), 1099);
				break;
			case R.id.action_clear_all:
				// RestoreConfirmListener receives the yes/no answer for deleting every backup.
				DialogUtils.showYesNoDialogRes(getActivity(), R.string.attention, R.string.delete_all_backups_query, new RestoreConfirmListener(this));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void refreshPage(int position) {
		// Positions outside the pager's range are ignored rather than indexing past the page list.
		if(position < 0 || position >= viewPager.getAdapter().getCount())
			return;
		FileEntry folder = getCurrentFiles().get(position);
		final ListView listView = getListView(position);
		String title = getLabel(position);
		if(listView == null)
			return;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		try{
			// The preference is stored as a string; if it cannot be parsed, the limit falls back
			// to 10 and the bad value is replaced with "10".
			maxStoredBackups = Integer.parseInt(sharedPreferences.getString("MaxStoredBackups", "10"));
		} catch(Exception e){
			maxStoredBackups = 10;
			sharedPreferences.edit().putString("MaxStoredBackups", "10").apply();
		}
		int listStyle;
		// The backups root always uses one fixed list style and hides the view-mode action. Pages
		// inside an extracted backup use the view-mode dialog's flags instead.
		if(folder.equals(app.backupRoot)){
			if(listViewModeItem != null)
				listViewModeItem.setVisible(false);
			listStyle = 1280;
		}
		else{
			listStyle = viewModeDialog.getFlags();
			if(listViewModeItem != null)
				listViewModeItem.setVisible(true);
		}
		// maxStoredBackups is passed so the adapter can cap how many backups are listed.
		ListAdapter adapter = BackupListAdapter.buildLimitedAdapter(getActivity(), listView, rootFolder, folder, title, maxStoredBackups, comparator, listStyle);
		listView.setAdapter(adapter);
		restoreScrollPosition();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		rootFolder = app.backupRoot;
		// Removes any extraction left from before, so the pager starts with only the root page.
		clearTempBackup();
		NotePagerAdapter pagerAdapter = new NotePagerAdapter(this, app.backupRootHistory, pageLayoutRes);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		((MainActivity) getActivity()).setTabIcon(tabIconRes);
		currentFolder = getCurrentFiles().get(0);
		// An empty default means an unset place counts as neither "custom" nor "contentProvider".
		String backupPlace = app.prefs.getString("BackupPlace", "");
		// Shown only when backups are not in a custom or content-provider location, backupRoot's
		// size is above 2 and App.showBackupWarning is set. Clearing App.showBackupWarning stops the hint repeating.
		if(!backupPlace.equals("custom") && !backupPlace.equals("contentProvider")
				&& app.backupRoot.listFiles().length > 2 && App.showBackupWarning){
			App.showBackupWarning = false;
			DialogUtils.showHintOnce(getActivity(), R.string.android11_backup_warning);
		}
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view is gone: the pager is not to report the page change that clearTempBackup causes.
		viewPager.clearOnPageChangeListeners();
		clearTempBackup();
	}

	@Override
	public void setEmptyViewFor(View view, ListView listView) {
		super.setEmptyViewFor(view, listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are the adapter's FileItem objects, which carry both the file and its
				// extension.
				final BackupListAdapter.FileItem item = (BackupListAdapter.FileItem) listView.getAdapter().getItem(position);
				FileEntry file = item.file;
				String extension = item.extension;
                // A file deleted since the list was built is not opened; the page is refreshed
                // instead.
                if(!file.exists())
					refreshCurrentPage();
                else if(file.isDirectory()){
					showFolder(file);
					// Going back to backupRoot leaves the extracted backup, so its temp folder is
					// discarded.
					if(file.equals(app.backupRoot))
						clearTempBackup();
				}
				else if(extension.equals(".zip")){
                    // Only one backup is open at a time: the previous extraction is removed before
                    // a new temp folder is created and the zip is extracted into it with
                    // removeOldFolder false.
                    clearTempBackup();
                    tempBackupFile = getTempBackupFile(app, true);
                    tempBackupSource = file;
                    startRestore(RestoreFragment.this, file, tempBackupFile, false);
				}
				else if(App.isTextExtension(extension))
					host.onFileChosen(file);
				else
					App.openWithExternalApp(getContext(), file);
            }
        });
		listView.setOnScrollListener(new ListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The floating button is hidden only while a finger drags the list and shown again
				// in every other scroll state, and only if it was visible to begin with.
				if(((MainActivity) getActivity()).fabVisibility == View.VISIBLE){
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
						((MainActivity) getActivity()).fab.hide();
					else
						((MainActivity) getActivity()).fab.show();
				}
				saveScrollPosition();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
				// Items the base class rejects leave the title and actions unchanged.
				if(isNonSelectable(listView, position, checked))
					return;
				int count = listView.getCheckedItemCount();
				mode.setTitle("" + count);
				// Export, restore and info act on a single backup, so they are shown only when
				// exactly one item is checked. For example, a count of 2 hides all three.
				setItemVisible(mode, R.id.action_export, count == 1);
				setItemVisible(mode, R.id.action_restore, count == 1);
				setItemVisible(mode, R.id.action_info, count == 1);
				scheduleUiUpdate();
			}
			
			@Override
			public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem menuItem) {
				final ArrayList<FileEntry> files = new ArrayList<FileEntry>();
	    	    // The sparse array can hold positions that were unchecked, so only entries whose
	    	    // value is true are collected.
	    	    SparseBooleanArray checked = listView.getCheckedItemPositions();
	    	    for(int i = 0; i < checked.size(); i++){
	    	        if(checked.valueAt(i)){
	    	            int position = checked.keyAt(i);
	    	            BackupListAdapter.FileItem item = (BackupListAdapter.FileItem) listView.getAdapter().getItem(position);
						files.add(item.file);
	    	        }
	    	    }
				final FileEntry file = files.get(0);
				switch(menuItem.getItemId()) {
					case R.id.action_copy_to:
						startFileTask(files);
						break;
					case R.id.action_delete:
						confirmDelete(files);
						break;
					case R.id.action_share:
						FileUtils.shareFiles(getActivity(), files);
						break;
					case R.id.action_restore:
						DialogUtils.showYesNoDialogRes(getActivity(), R.string.attention, R.string.restore_query, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Restoring extracts the backup straight into dbRoot with
								// removeOldFolder true, and this happens only after the user
								// confirms.
								if(which == DialogInterface.BUTTON_POSITIVE)
									startRestore(RestoreFragment.this, file, app.dbRoot, true);
							}
						});
						break;
					case R.id.action_info:
						app.showProperties(getActivity(), file);
						break;
					case R.id.action_export:
						Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("application/zip");
						intent.putExtra(Intent.EXTRA_TITLE, file.getName());
						// Remembered for onActivityResult, because the picker result carries only
						// the destination URI. The suggested file name is the backup's own name.
						exportSourceFile = file;
						startActivityForResult(Intent.createChooser(intent, getActivity().getString(R.string.export_to)), 1100);
						break;
				}
				// Every action ends the selection mode, which clears the checked items.
				mode.finish();
				return true;
			}

			@Override
			public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
				if(currentFolder != null){
					// The backups root and pages inside an extracted backup get different context
					// menus.
					int menuRes = currentFolder.equals(app.backupRoot)
							? R.menu.fragment_restore_context_menu
							: R.menu.fragment_restore_context_menu2;
					mode.getMenuInflater().inflate(menuRes, menu);
				}
				ThemeHelper.tintMenuIcons(getContext(), menu, null);
				return true;
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode mode) {
				scheduleUiUpdate();
			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed here.
				return false;
			}
			
			private void setItemVisible(android.view.ActionMode mode, int id, boolean visible){
				MenuItem item = mode.getMenu().findItem(id);
				if(item != null)
					item.setVisible(visible);
			}
        });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Cancelled or failed picker results are ignored for both request codes.
		if(resultCode != Activity.RESULT_OK)
		    return;
        final ListView listView = getCurrentListView();
	    if (requestCode == 1099) {
            try {
                FileEntry fileFrom = FileEntry.fromUri(getActivity(), resultData.getData());
				FileEntry imported = FileUtils.copyToFolder(getActivity(), fileFrom, app.backupRoot);
                ListAdapter adapter = listView.getAdapter();
                // Once it is imported, drop the entries beyond the stored-backups limit from the
                // backups list (not from an extracted backup's page)
                for(int i = adapter.getCount() - 1; imported != null && currentFolder == rootFolder && i >= maxStoredBackups - 1; --i)
                    ((BackupListAdapter.FileItem) adapter.getItem(i)).file.delete();
				refreshCurrentPage();
                DialogUtils.showToastRes(getActivity(), imported != null ? R.string.operation_complete : R.string.operation_failed);
            } catch (Exception e) {
                DialogUtils.showToastRes(getActivity(), R.string.operation_failed);
                e.printStackTrace();
            }
	    }
		else if (requestCode == 1100) {
		    try{
                FileEntry fileTo = FileEntry.fromUri(getActivity(), resultData.getData());
				// The source is the backup remembered when the export picker was opened. Success
				// shows no toast; only a failed copy or an exception does.
				if(!FileUtils.copyFile(getActivity(), exportSourceFile, fileTo))
                    DialogUtils.showToastRes(getActivity(), R.string.operation_failed);
		    } catch(Exception e){
		        DialogUtils.showToastRes(getActivity(), R.string.operation_failed);
		        e.printStackTrace();
		    }
		}
	}

    /**
     * Static, so callers outside the fragment can start a restore. The splash is shown first, then
     * the extraction runs on a new thread so the UI thread is not blocked.
     */
    public static void startRestore(RestoreFragment fragment, FileEntry fileFrom, FileEntry folderTo, boolean removeOldFolder) {
    	FragmentActivity activity = fragment.getActivity();
    	DialogUtils.startSplash(activity);
    	ZipRestoreTask task = new ZipRestoreTask(fragment, fileFrom, folderTo, activity, removeOldFolder, fragment);
    	new Thread(task).start();
	}
	
	/**
	 * Returns the "tmp_backup" folder under the app's internal files directory. It is created only
	 * when create is true; otherwise the result is null if the folder does not exist.
	 */
	public static FileEntry getTempBackupFile(App app, boolean create){
		FileEntry internalFolder = FileEntry.fromFile(app.getFilesDir());
		FileEntry tempFolder = internalFolder.findFile("tmp_backup");
		if(tempFolder == null && create)
			tempFolder = internalFolder.createDirectory("tmp_backup");
		return tempFolder;
	}

	public void clearTempBackup() {
		// With no folder remembered, it looks for an existing one without creating it, so a folder
		// left on disk is still removed.
		if(tempBackupFile == null)
			tempBackupFile = getTempBackupFile(app, false);
		if(tempBackupFile == null)
			return;
		// The contents are cleared before the folder itself is deleted.
		FileUtils.clearFolder(tempBackupFile);
		tempBackupFile.delete();
		tempBackupFile = null;
		ArrayList<FileEntry> pages = getCurrentFiles();
		// The page list is reduced to the root folder alone, and the pager adapter is notified so
		// pages for the deleted folder are dropped.
		if(pages != null){
			pages.clear();
			pages.add(0, rootFolder);
			viewPager.getAdapter().notifyDataSetChanged();
		}
	}
	
	@Override
	public FileEntry getParentFolder(FileEntry folder) {
		// Compared by reference: the extracted folder's parent is taken to be the folder that
		// holds its zip, so going up from an extracted backup returns there.
		return folder == tempBackupFile ? tempBackupSource.parent : folder.parent;
	}
	
	@Override
	public String getPathLabel(int position) {
		// A page whose name matches the temp folder is labelled with the zip's name instead of
		// "tmp_backup".
		if(tempBackupFile != null && getCurrentFiles().get(position).getName().equals(tempBackupFile.getName()))
			return tempBackupSource.getName();
		return super.getPathLabel(position);
	}
	
	@Override
	public void onTextEntered(String text) { }
	@Override
	public boolean editsNotes() { return false; }
	
	@Override
	public boolean isFabVisible() {
		// The button shows only on the root page (or before any folder is set), and only while
		// nothing is checked.
		if(currentFolder == null || currentFolder == rootFolder){
			AbsListView listView = getCurrentListView();
			if(listView == null || listView.getCheckedItemCount() == 0)
				return true;
		}
		return false;
	}
	@Override
	public boolean onFabClick() {
		// If backupRoot is missing or gone, it is looked up again before being checked for write
		// access.
		if(app.backupRoot == null || !app.backupRoot.exists())
			app.backupRoot = App.findBackupFolder(getContext());
		FileEntry[] children = app.dbRoot.listFiles();
		// An empty dbRoot yields a toast instead of an empty backup. Every path returns true.
		if(children.length == 0){
			DialogUtils.showToastRes(getActivity(), R.string.empty_backup);
			return true;
		}
		if(!app.backupRoot.canWrite()){
			DialogUtils.showToastResDuration(getActivity(), R.string.backup_error_permissions, Toast.LENGTH_LONG);
			return true;
		}
		FragmentActivity activity = getActivity();
		DialogUtils.startSplash(activity);
		// The check runs on its own thread behind the splash that was just started.
		RestoreCheckTask task = new RestoreCheckTask(this, activity, this);
		new Thread(task).start();
		return true;
	}

	@Override
	public void onResume(){
		super.onResume();
		if(!App.disableSwipe) {
			MainActivity activity = (MainActivity) getActivity();
		}
		if(syncMenuItem != null)
			syncMenuItem.setVisible(false);
	}

}
