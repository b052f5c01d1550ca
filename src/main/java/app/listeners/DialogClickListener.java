/*
 * One dialog click handler whose kind picks the action and fixes the types of target and payload.
 * Kind 0 deletes files listed in a FileListFragment, kind 1 inserts a chosen date string at the
 * cursor of an EditText, and other kinds pass a NumberPicker's value to a text-input callback.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

import util.FileUtils;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target, payload;

    public DialogClickListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                FileListFragment fileListFragment = (FileListFragment) this.target;
                ArrayList files = (ArrayList) this.payload;
                // Positive button: delete the selected files together with their linked files
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int i = 0;
                    // Any exception stops the loop and shows operation_failed; files already
                    // deleted stay deleted, and the page refresh and bookmarks rebuild are
                    // skipped.
                    try {
                        while (i < files.size()) {
                            // Each file's companion, when findCompanion returns one, is deleted
                            // before the file itself.
                            FileEntry linkedFile = FileUtils.findCompanion((FileEntry) files.get(i), false);
                            if (linkedFile != null) {
                                linkedFile.delete();
                            }
                            ((FileEntry) files.get(i)).delete();
                            i++;
                        }
                        fileListFragment.refreshCurrentPage();
                        fileListFragment.removeMissingPages();
                        ((MainActivity) fileListFragment.getActivity()).rebuildBookmarksMenu();
                        // The toast picks the singular text only when exactly one file was in the
                        // list.
                        DialogUtils.showToastRes(fileListFragment.getActivity(), files.size() == 1 ? R.string.file_deleted : R.string.files_deleted);
                    } catch (Exception ex) {
                        DialogUtils.showToastRes(fileListFragment.getActivity(), R.string.operation_failed);
                    }
                }
                return;
            case 1:
                EditText editText = (EditText) this.target;
                InsertDateDialogFragment insertDateDialogFragment = (InsertDateDialogFragment) this.payload;
                // which is the tapped row index, matching the order in which
                // InsertDateDialogFragment filled items, so the text shown is the text inserted.
                editText.getText().insert(editText.getSelectionStart(), insertDateDialogFragment.items.get(which));
                return;
            default:
                NumberPicker numberPicker = (NumberPicker) this.payload;
                DialogUtils.TextInputListener textInputListener = (DialogUtils.TextInputListener) this.target;
                // With no callback the chosen number is dropped; otherwise it is passed as its
                // decimal string, for example 12 becomes "12".
                if (textInputListener != null) {
                    textInputListener.onTextEntered(Integer.toString(numberPicker.getValue()));
                    return;
                }
                return;
        }
    }
}
