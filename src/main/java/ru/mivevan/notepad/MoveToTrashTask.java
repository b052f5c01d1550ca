/*
 * Runnable that reports how a move-to-trash of host.files went and then refreshes the list. On
 * success it marks that a backup is needed, shows a toast and rebuilds the bookmarks menu, which
 * requires host.context to be a MainActivity. On failure it shows an error toast. In both cases
 * the list pages are updated and the wait dialog is closed.
 */
package ru.mivevan.notepad;

import ru.mivevan.notepad.lite.R;

public final class MoveToTrashTask implements Runnable
{
    public final ListFragment.TrashHost host;
    public final boolean success;

    public MoveToTrashTask(ListFragment.TrashHost host_, boolean success_)
    {
        host = host_;
        success = success_;
    }

    @Override
    public void run()
    {
        if(success)
        {
            App.markBackupNeeded(host.context);
            // One file gives the singular message; any other count gives the plural.
            int messageId = host.files.size() == 1 ? R.string.file_moved_to_trash : R.string.files_moved_to_trash;
            DialogUtils.showToastRes(host.context, messageId);
            ((MainActivity) host.context).rebuildBookmarksMenu();
        }
        else
        {
            DialogUtils.showToastRes(host.context, R.string.operation_failed);
        }
        // removeMissingPages and refreshCurrentPage run in both outcomes, before the wait dialog
        // closes.
        host.owner.removeMissingPages();
        host.owner.refreshCurrentPage();
        DialogUtils.dismissProgressDialog();
    }
}
