/*
 * Handles the confirm dialog in RestoreFragment. Only the positive button acts: it empties the
 * backup folder, returns to the root folder and refreshes the page.
 */
package app.listeners;

import android.content.DialogInterface;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.RestoreFragment;

import util.FileUtils;

public final class RestoreConfirmListener implements DialogInterface.OnClickListener {
    public final RestoreFragment fragment;
    public RestoreConfirmListener(RestoreFragment fragment) { this.fragment = fragment; }
    @Override public void onClick(DialogInterface dialog, int which) { 
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // A backup is flagged as needed only when the folder was cleared; the view resets
                // either way.
                if (FileUtils.clearFolder(fragment.app.backupRoot))  App.markBackupNeeded(fragment.getActivity());
                fragment.currentFolder = fragment.rootFolder;
                fragment.refreshCurrentPage();
                fragment.scheduleUiUpdate();
                break;
        }
    }
}
