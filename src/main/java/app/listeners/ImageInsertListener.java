package app.listeners;

import android.view.MenuItem;

import androidx.appcompat.widget.ActionMenuView;

import model.FileEntry;

import storage.FileUtils;

import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.lite.R;

/**
 * Forwards toolbar menu clicks to the fragment and inserts a chosen image file as a Markdown
 * image.
 */
public final class ImageInsertListener implements ActionMenuView.OnMenuItemClickListener, UiUtils.DirectoryListener {
    public final NoteFragment fragment;

    public ImageInsertListener(NoteFragment fragment) { this.fragment = fragment; }


    @Override
    public final void onDirectoryChosen(androidx.appcompat.app.d dialog, FileEntry item) {
        // Only image extensions are inserted. Anything else shows a warning and leaves the chooser
        // open.
        if (FileUtils.isImageExtension(FileUtils.splitFileName(item)[1])) {
            fragment.setMarkdownMode(true);

            String path = "file://" + FileUtils.toFilePath(item, fragment.app.dbRoot);
            path = path.replaceAll(" ", "%20");
            fragment.noteEdit.getText().insert(fragment.noteEdit.getSelectionStart(), "![](" + path + ")");
            dialog.dismiss();
        } else {
            UiUtils.showToastRes(
                    fragment.s(),
                    R.string.check_image_warning
            );
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return fragment.onOptionsItemSelected(item);
    }
}
