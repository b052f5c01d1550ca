/*
 * Lists saved queries and lets the user add one from the options menu, edit one by tapping it, and
 * delete, rename or reorder checked ones in a multi-select action mode. Bookmark helpers fill
 * listView and the queries list under the keys "qt" and "q", and save them back after a reorder.
 * The item listener, action mode and helpers all share listView and queries, so a list position
 * indexes queries directly.
 */
package ru.mivevan.notepad;

import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.listeners.ActionModeDeleteClickListener;

import ru.mivevan.notepad.lite.R;

/**
 * Lists saved queries stored through Bookmark under the keys "qt" and "q".
 */
public class QueriesFragment extends Fragment {
	public App app;

	public ListView listView;
	public ArrayList<Bookmark> queries;
	public MenuItem moveUpItem;
	public MenuItem moveDownItem;

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_queries_menu, menu);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_queries, container,
				false);

		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		app = (App) getActivity().getApplication();
		listView = rootView.findViewById(R.id.listView);
		listView.setEmptyView(rootView.findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long itemId) {
				// The tapped position is used as an index into queries, which setupBookmarkList
				// filled in the same order as the list.
				Bookmark queryItem = queries.get(position);
				DialogUtils.showTextInputDialogRes(getActivity(),
						R.string.add_query, queryItem.path,
						new QueryTextCallback(
								QueriesFragment.this, queryItem));
			}
		});
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {
				// Show the selection count and update the menu items
				int selectedCount = listView.getCheckedItemCount();
				mode.setTitle("" + selectedCount);
				// Renaming is offered only when exactly one query is checked.
				mode.getMenu().findItem(R.id.renameTitle)
						.setVisible(selectedCount == 1);

				moveUpItem = mode.getMenu().findItem(R.id.action_moveLineUp);
				moveDownItem = mode.getMenu()
						.findItem(R.id.action_moveLineDown);
				Bookmark.updateMoveMenuItems(moveUpItem, moveDownItem,
						listView);
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed here.
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate our menu from a resource file
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.fragment_queries_context_menu, menu);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Find out which action was clicked on the menu.
				switch (item.getItemId()) {
				case R.id.delItem: {
					// Picks the singular or plural confirmation text from the checked count.
					int strId = listView.getCheckedItemCount() == 1 ? R.string.query_delete_file
							: R.string.query_delete_multiple_files;
					DialogUtils.showYesNoMessageRes(getActivity(), strId,
									new ActionModeDeleteClickListener(QueriesFragment.this, mode));
					return true;
				}
				case R.id.renameTitle: {
					// Rename returns at once and skips the save below.
					Bookmark.renameBookmark(app, getActivity(), listView, queries, "qt");
					return true;
				}
				case R.id.action_moveLineUp: {
					Bookmark.moveCheckedBookmark(listView, queries, -1);
					// The move cases break out of the switch so the new order is saved below; the
					// other cases return without saving.
					break;
				}
				case R.id.action_moveLineDown: {
					Bookmark.moveCheckedBookmark(listView, queries, 1);
					break;
				}
				default:
					return true;
				}
				// Saves the reordered list under both keys.
				Bookmark.saveBookmarks(app, queries, "qt", "q");
				return true;
			}

		});

		// Called after the listeners are in place, and replaces queries with a newly built list.
		loadQueries();

		return rootView;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addQuery: {
			FragmentActivity activity = getActivity();
			DialogUtils.showTextInputDialogRes(activity, R.string.add_query,
					"", new QueryAddListener(app, activity));
			return true;
		}
		}
		return false;
	}

	@Override
	public final void onPause() {
		// Resets the list's choice mode through FileListFragment's shared helper before the
		// fragment pauses.
		FileListFragment.resetChoiceMode(listView);
		// marks the lifecycle callback as handled
		super.onPause();
	}

	public final void loadQueries() {
		// Each call replaces the queries field, so references to the old list go stale.
		queries = Bookmark.setupBookmarkList(getActivity(), listView,
				R.layout.list_item_query, "qt", "q");
	}
}
