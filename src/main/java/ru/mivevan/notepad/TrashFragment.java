/*
 * Trash page of the file list, built on FileListFragment with its own layouts, menu and sort keys.
 * onCreateView points rootFolder at app.trashFolder and gives the pager one page per entry of
 * app.rootFolders. refreshPage fills a page from its folder, filtered by query and filterPattern,
 * sorted by comparator, and shows names with any "_DEL_" suffix cut off. The list opens plain
 * files in the host or an external app and navigates into folders, while a multi-select action
 * mode offers info, delete and move. The options menu empties the whole trash after a yes/no
 * dialog.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;

import util.FileUtils;
import app.listeners.NotePagerAdapter;
import app.listeners.ActionCallback;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

public class TrashFragment extends FileListFragment {

	public TrashFragment() {
		initSortKeys("Trash");

		layoutResId=R.layout.fragment_trash;
		pageLayoutRes=R.layout.page_list_trash;
		tabIconRes=R.drawable.ic_delete;
		titleRes=R.string.trash;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_trash_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The trash folder becomes the root only after super.onCreateView has returned, and the
		// pager then opens on its first page.
		rootFolder=app.trashFolder;
		NotePagerAdapter adapter=new NotePagerAdapter(this, app.rootFolders, pageLayoutRes);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);

		((MainActivity)getActivity()).setTabIcon(tabIconRes);
		// currentFolder is taken from the first entry of getCurrentFiles(), matching page 0
		// selected just above.
		currentFolder=getCurrentFiles().get(0);

		return view;
	}

	@Override
	public void setEmptyViewFor(View rootView, final ListView listView) {
		super.setEmptyViewFor(rootView, listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Items come from the adapter built in refreshPage, so each row is a
				// BackupListAdapter.FileItem.
				BackupListAdapter.FileItem item=(BackupListAdapter.FileItem)listView.getAdapter().getItem(pos);
				FileEntry file=item.file;
				// Only a plain file is opened: text extensions go to the host's onFileChosen,
				// anything else to an external app, and folders are shown in the list instead.
				if (file.isFile()&&!file.isDirectory()) {
					if (App.isTextExtension(item.extension)) host.onFileChosen(file);
					else App.openWithExternalApp(getContext(), file);
				} else showFolder(file);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is saved on each scroll-state change so restoreScrollPosition in
				// refreshPage can bring it back after a new adapter is set.
				saveScrollPosition();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.fragment_trash_context_menu, menu);
				ThemeHelper.tintMenuIcons(getContext(), menu, null);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports the menu as unchanged here; the info item's visibility
				// is handled in onItemCheckedStateChanged instead.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				final ArrayList<FileEntry> files=new ArrayList<FileEntry>();
				SparseBooleanArray checked=listView.getCheckedItemPositions();
				// Only positions whose value is still true are collected, since the sparse array
				// can keep unchecked positions with a false value.
				for (int i=0; i<checked.size(); i++)
					if (checked.valueAt(i)) {
						files.add(((BackupListAdapter.FileItem)listView.getAdapter().getItem(checked.keyAt(i))).file);
					}
				// The first selected file is used only by the info action, which is shown just
				// when exactly one item is checked.
				FileEntry file=files.get(0);
				switch (item.getItemId()) {
					case R.id.action_info:
						app.showProperties(getActivity(), file);
						break;
					case R.id.action_delete:
						confirmDelete(files);
						break;
					case R.id.action_moveTo: {
						FileEntry currentDir=app.getCurrentDir();
						// The picker starts at the app's current directory under app.dbRoot, lists
						// folders with this fragment's comparator, and hands the chosen folder to
						// an ActionCallback holding the selected files.
						DirectoryPickerDialog picker=new DirectoryPickerDialog(getActivity(), app.dbRoot, currentDir, comparator, TrashFragment.this);
						picker.setTitle();
						picker.setButtonCaption();
						picker.onSelectListener=new ActionCallback(TrashFragment.this, files, 3);
						picker.show();
						break;
					}
				}
				// The action mode is finished after every handled item, which also ends the
				// selection.
				mode.finish();
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Positions that isNonSelectable rejects leave the title and menu as they were.
				if (isNonSelectable(listView, position, checked)) return;
				int count=listView.getCheckedItemCount();
				mode.setTitle(count+"");
				mode.getMenu().findItem(R.id.action_info).setVisible(count==1);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_empty_trash:
				DialogInterface.OnClickListener onAnswer=new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which!=DialogInterface.BUTTON_POSITIVE) return; // cancel was pressed
						// The check runs before clearing, so the toast appears only when the trash
						// actually held files.
						if (FileUtils.hasFiles(rootFolder)) DialogUtils.showToastRes(getActivity(), R.string.trash_cleaned);
						FileUtils.clearFolder(rootFolder);
						// Pages are pruned before the current one is refreshed from the emptied
						// folder.
						removeMissingPages();
						refreshCurrentPage();
					}
				};
				DialogUtils.showYesNoDialogRes(getActivity(), R.string.attention, R.string.empty_trash_query, onAnswer);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void refreshPage(int position) {
		// Out-of-range positions, and pages whose list view is not created yet, are skipped
		// without touching any adapter.
		if (position<0||position>=viewPager.getAdapter().getCount()) return;
		FileEntry folder=getCurrentFiles().get(position);
		ListView listView=getListView(position);
		String currentTitle=getLabel(position);
		if (listView==null) return;
		FragmentActivity activity=getActivity();
		int viewMode=viewModeDialog.getFlags();

		BackupListAdapter.FileListAdapter fileListAdapter=null;
		// With a null folder the adapter stays null, which empties the list.
		if (folder!=null) {
			BackupListAdapter.context=activity;
			ArrayList<BackupListAdapter.FileItem> results=new ArrayList<>();
			BackupListAdapter.collectFiles(folder, query, filterPattern, currentTitle, results, "", viewMode);
			Collections.sort(results, comparator);
			// Marks are stripped after sorting, so the order follows the stored names with their
			// mark, while the rows show the cut names.
			for (BackupListAdapter.FileItem item : results) item.name=stripDeleteMark(item.name);
			fileListAdapter=BackupListAdapter.createAdapter(activity, listView, results, folder, BackupListAdapter.getRowLayout(viewMode), viewMode, rootFolder, null, comparator);
		}
		listView.setAdapter(fileListAdapter);
		restoreScrollPosition();
	}

	@Override
	public boolean isFabVisible() {
		return false;
	}

	@Override
	public boolean editsNotes() {
		return false;
	}

	/**
	 * Cuts the name at the last "_DEL_": "plan_DEL_x" gives "plan". A name without the mark, or
	 * one that starts with it (index 0), is returned unchanged.
	 */
	public static String stripDeleteMark(String fileTitle) {
		int index=fileTitle.lastIndexOf("_DEL_");
		if (index>0) return fileTitle.substring(0, index);
		return fileTitle;
	}

	/**
	 * Applies the same cut only to the first part from FileUtils.splitName and appends the second
	 * part again; if the split gave "list_DEL_7" and ".txt", the result is "list.txt".
	 */
	public static String getNameWithoutDeleteMark(String src, boolean isDirectory) {
		String[] nameParts=FileUtils.splitName(src, isDirectory);
		int index=nameParts[0].lastIndexOf("_DEL_");
		if (index>0) nameParts[0]=nameParts[0].substring(0, index);
		return nameParts[0]+nameParts[1];
	}
}
