/*
 * Lets the user pick a file and, when it has an image extension, switches the note to Markdown and
 * inserts an image link at the cursor; menu clicks are passed on to the fragment.
 */
package app.listeners;

import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;

import storage.FileEntry;

import util.FileUtils;

import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class ImageInsertListener implements ActionMenuView.OnMenuItemClickListener, DialogUtils.DirectoryListener {
    public final NoteFragment fragment;

    public ImageInsertListener(NoteFragment fragment) { this.fragment = fragment; }


    @Override
    public final void onDirectoryChosen(AlertDialog dialog, FileEntry item) {
        if (FileUtils.isImageExtension(FileUtils.splitFileName(item)[1])) {
            fragment.toggleMarkdown(true);

            String path = "file://" + FileUtils.getRelativePath(item, fragment.app.dbRoot);
            path = path.replaceAll(" ", "%20");
            fragment.et_note.getText().insert(fragment.et_note.getSelectionStart(), "![](" + path + ")");
            dialog.dismiss();
        } else {
            // For other files a toast is shown and the dialog stays open for another choice.
            DialogUtils.showToastRes(
                    fragment.requireContext(),
                    R.string.check_image_warning
            );
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return fragment.onOptionsItemSelected(item);
    }
}
