/*
 * Handles the answer of a delete confirmation dialog shown from a contextual action mode: on
 * confirm it deletes the checked bookmarks, reloads the fragment's query list and then ends the
 * action mode.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.ActionMode;

import ru.mivevan.notepad.Bookmark;
import ru.mivevan.notepad.QueriesFragment;

public final class ActionModeDeleteClickListener implements DialogInterface.OnClickListener {
    public final ActionMode actionMode;
    public final QueriesFragment fragment;

    public ActionModeDeleteClickListener(QueriesFragment fragment, ActionMode actionMode) {
        this.fragment = fragment;
        this.actionMode = actionMode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one, such as cancel, leaves the bookmarks and the
        // action mode untouched.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        Bookmark.deleteCheckedBookmarks(fragment.app, fragment.listView, fragment.queries, "qt", "q");
        this.fragment.loadQueries();
        actionMode.finish();
    }
}
