/*
 * Adds the entered text as a title-less Bookmark to the list kept under the keys "qt" and "q",
 * then refreshes whichever of the two known activities hosts the listener.
 */
package ru.mivevan.notepad;

import android.content.Context;

import java.util.ArrayList;

import ru.mivevan.notepad.lite.R;

/**
 * Saves an entered query to the stored queries and refreshes the shown list of queries.
 */
public final class QueryAddListener implements DialogUtils.TextInputListener {

    public final App app;
    public final Context context;

    public QueryAddListener(App app, Context context) {
        this.app = app;
        this.context = context;
    }

    @Override
    public final void onTextEntered(String query) {

        // Null input leaves the stored queries untouched.
        if (query == null) {
            return;
        }

        ArrayList<Bookmark> queries = Bookmark.loadBookmarks(app, "qt", "q");
        Bookmark newItem = new Bookmark("", query);

        // A duplicate, judged by Bookmark equality, is neither saved nor refreshed.
        if (!queries.contains(newItem)) {
            queries.add(newItem);
            Bookmark.saveBookmarks(app, queries, "qt", "q");

            // Any other context still saves the query, but nothing is refreshed.
            if (context instanceof MainActivity) {
                ((MainActivity) context).rebuildQueriesMenu();

            } else if (context instanceof SecondActivity) {
                QueriesFragment queriesFragment = (QueriesFragment) (((SecondActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_queries));
                queriesFragment.loadQueries();
            }
        }
    }
}
