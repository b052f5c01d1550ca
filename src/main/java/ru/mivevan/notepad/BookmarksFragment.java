/*
 * Lists bookmarks kept in the app settings, opening the target on tap. A multi-select action mode
 * lets the user delete, rename and reorder bookmarks. onCreateView sets the shared fields app and
 * listView, and reloadItems rebuilds items from settings under the "bt" and "b" key prefixes. Each
 * change goes back through Bookmark.saveBookmarks with the same prefixes. The static helpers let
 * other screens add a bookmark through a directory picker and open an entry by its type.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.listeners.BookmarksDeleteListener;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import util.FileUtils;

public class BookmarksFragment extends Fragment {

  /**
   * The picker starts at curPath when it lies inside dbRoot, otherwise at dbRoot. The chosen item
   * is bookmarked and the dialog is dismissed.
   */
  public static void showAddBookmarkDialog(final Context context, final App app,
                                           final FileEntry curPath) {
    FileEntry startFolder = FileUtils.isInside(curPath, app.dbRoot) ? curPath : app.dbRoot;
    DialogUtils.showDirectoryPicker(context, R.string.add_bookmark, app.dbRoot, startFolder, true,
        (dialog, item) -> {
          addBookmark(context, app, item);
          dialog.dismiss();
        }
    );
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_bookmarks_menu, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstState) {
    View view = inf.inflate(R.layout.fragment_bookmarks, container, false);
    setHasOptionsMenu(true);

    // app must be set before the click listener and reloadItems use it.
    app = (App) getActivity().getApplication();

    listView = view.findViewById(R.id.listView);
    View emptyView = view.findViewById(android.R.id.empty);
    listView.setEmptyView(emptyView);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row position is used directly as the settings key index, so the third row reads
        // "b2". Row order must therefore match the stored index order.
        String filename = app.settings.getProperty("b" + position);
        FileEntry file = FileUtils.findByPath(app.dbRoot, filename);
        // A bookmark whose target has vanished only shows a toast.
        if ((file == null) || !file.exists()) {
          DialogUtils.showToastRes(getContext(), R.string.file_does_not_exists);
        } else {
          BookmarksFragment.openEntry(getActivity(), app, file);
        }
      }
    });
    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
      @Override
      public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        final int checkedCount = listView.getCheckedItemCount();
        actionMode.setTitle(checkedCount + "");
        // Renaming is offered only when exactly one row is checked.
        actionMode.getMenu().findItem(R.id.renameTitle).setVisible(checkedCount == 1);
        // The move items are kept in fields so they can be updated while the mode is active.
        // onDestroyActionMode clears them again.
        moveUpItem = actionMode.getMenu().findItem(R.id.action_moveLineUp);
        moveDownItem = actionMode.getMenu().findItem(R.id.action_moveLineDown);
        Bookmark.updateMoveMenuItems(moveUpItem, moveDownItem, listView);
      }

      @Override
      public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.fragment_bookmarks_context_menu, menu);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delItem:
          final int messageID = (listView.getCheckedItemCount() == 1) ?
                                 R.string.query_delete_file : R.string.query_delete_multiple_files;
          // Nothing is deleted here. BookmarksDeleteListener receives this fragment and the action
          // mode and acts after the user confirms.
          DialogUtils.showYesNoMessageRes(getActivity(), messageID, new BookmarksDeleteListener(BookmarksFragment.this, actionMode));
          break;
        case R.id.renameTitle:
          Bookmark.renameBookmark(app, getActivity(), listView, items, "bt");
          break;
        case R.id.action_moveLineUp:
          // Each move is saved at once, so the stored "b" indexes follow the new row order that
          // item clicks rely on.
          Bookmark.moveCheckedBookmark(listView, items, -1);
          Bookmark.saveBookmarks(app, items, "bt", "b");
          break;
        case R.id.action_moveLineDown:
          Bookmark.moveCheckedBookmark(listView, items, 1);
          Bookmark.saveBookmarks(app, items, "bt", "b");
          break;
        }
        return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode actionMode) {
        moveDownItem = null;
        moveUpItem = null;
      }
    });
    reloadItems();
    return view;
  }

  public void reloadItems() {
    // setupBookmarkList fills listView and returns the backing list, which replaces items.
    items = Bookmark.setupBookmarkList(getActivity(), listView, R.layout.list_item_bookmark, "bt", "b");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.addBookmark:
      // From the options menu the picker always starts at dbRoot.
      showAddBookmarkDialog(getActivity(), app, app.dbRoot);
      break;
    default:
      // Unhandled items return false so other handlers can take them.
      return false;
    }
    return true;
  }

  @Override
  public void onPause() {
    // Leaves any selection mode before the fragment pauses.
    FileListFragment.resetChoiceMode(listView);
    super.onPause();
  }

  /**
   * In MainActivity a folder is shown by switching to the main layout and casting currentFragment
   * to FileListFragment. In any other activity only the folder's relative path is toasted. Files
   * are routed by extension: text or ".md" (case ignored) to the note editor, images and videos to
   * viewer activities through a content URI, and everything else to an external app.
   */
  public static void openEntry(Activity activity, App app, FileEntry file) {
    if (file.isDirectory()) {
      if (activity instanceof MainActivity) {
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.switchLayout(R.layout.activity_main);
        FileListFragment flf = (FileListFragment) mainActivity.currentFragment;
        flf.showFolder(file);
      } else {
        String path = FileUtils.getRelativePath(file, app.dbRoot);
        DialogUtils.showToast(activity, path, Toast.LENGTH_SHORT);
      }
    } else {
      String ext = FileCrypto.splitName(file.getName(), false)[1];
      if (App.isTextExtension(ext) || ext.equalsIgnoreCase(".md")) {
        app.openNote(activity, file, "", false);
      } else if (FileUtils.isImageExtension(ext)) {
        Intent intent = new Intent(activity, PhotoViewActivity.class);
        intent.setData(NotepadContentProvider.buildUri(activity, file));
        activity.startActivity(intent);
      } else if (FileUtils.isVideoExtension(ext)) {
        Intent intent = new Intent(activity, VideoViewActivity.class);
        intent.setData(NotepadContentProvider.buildUri(activity, file));
        activity.startActivity(intent);
      } else {
        App.openWithExternalApp(activity, file);
      }
    }
  }

  public static void addBookmark(Context context, App app, FileEntry file) {
    // The path relative to dbRoot is what gets stored.
    String filename = FileUtils.getRelativePath(file, app.dbRoot);

    ArrayList<Bookmark> bookmarks = Bookmark.loadBookmarks(app, "bt", "b");
    Bookmark bookmark = new Bookmark("", filename);
    final int messageId;
    // The duplicate check uses Bookmark equality on a bookmark with an empty title. When a
    // duplicate is found, nothing is saved.
    if (bookmarks.contains(bookmark)) {
      messageId = R.string.bookmark_already_exists;
    } else {
      bookmarks.add(bookmark);
      Bookmark.saveBookmarks(app, bookmarks, "bt", "b");
      messageId = R.string.bookmarked;
      // Refreshes whichever screen currently shows bookmarks: the main activity's menu or the
      // bookmarks fragment.
      if (context instanceof MainActivity) {
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.rebuildBookmarksMenu();
      } else if (context instanceof SecondActivity) {
        SecondActivity secondActivity = (SecondActivity) context;
        BookmarksFragment bf = (BookmarksFragment) secondActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_bookmarks);
        // The fragment may not be attached, so null is skipped.
        if (bf != null) {
          bf.reloadItems();
        }
      }
    }
    DialogUtils.showToast(context, context.
        getString(messageId), Toast.LENGTH_SHORT);
  }

  /**
   * These fields are set in onCreateView and reloadItems. items holds the rows of listView in the
   * same order.
   */
  public ListView listView;
  public ArrayList<Bookmark> items;
  public App app;
  /**
   * Non-null only between the first check change and the end of the action mode.
   */
  public MenuItem moveUpItem;
  public MenuItem moveDownItem;

}
