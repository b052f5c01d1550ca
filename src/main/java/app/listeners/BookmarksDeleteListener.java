/*
 * Confirms bookmark deletion from an action-mode dialog: the positive button deletes the checked
 * rows of the fragment's list, reloads the items and closes the action mode.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.ActionMode;

import ru.mivevan.notepad.Bookmark;
import ru.mivevan.notepad.BookmarksFragment;

public final class BookmarksDeleteListener implements DialogInterface.OnClickListener {
    public final BookmarksFragment fragment;
    public final ActionMode mode;

    public BookmarksDeleteListener(BookmarksFragment bookmarksFragment, ActionMode actionMode) {
        this.fragment = bookmarksFragment;
        this.mode = actionMode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive button deletes.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // The checked positions in listView pick which of fragment.items are deleted, so this must
        // run before reloadItems rebuilds the list and before finish ends the selection.
        Bookmark.deleteCheckedBookmarks(this.fragment.app, this.fragment.listView,
                this.fragment.items, "bt", "b");
        this.fragment.reloadItems();
        this.mode.finish();
    }
}
