/*
 * Stores the edited query text in the given bookmark's path and saves the whole query list; a null
 * response changes nothing.
 */
package ru.mivevan.notepad;

public final class QueryTextCallback implements DialogUtils.TextInputListener {
    public final QueriesFragment fragment;
    public final Bookmark queryItem;
    public QueryTextCallback(QueriesFragment fragment, Bookmark queryItem) {
        this.fragment=fragment;
        this.queryItem=queryItem;
    }

    @Override
    public final void onTextEntered(String response) {
        if (response == null) return;
        queryItem.path=response;
        Bookmark.saveBookmarks(fragment.app, fragment.queries, "qt", "q");
    }
}
