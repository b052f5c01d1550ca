package callbacks;

import androidx.appcompat.app.AlertDialog;

import app.listeners.WidgetUtils;
import ru.mivevan.notepad.App;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.WidgetConfigFragment;
import storage.FileEntry;
import util.FileUtils;

/**
 * Result of two dialogs, chosen by the constructor: the new-folder name typed in a
 * DirectoryPickerDialog, or the note picked for a home-screen widget.
 */
public final class DialogResultHandler implements DialogUtils.TextInputListener, DialogUtils.DirectoryListener {
    public final DirectoryPickerDialog picker;
    public final WidgetConfigFragment fragment;

    public DialogResultHandler(DirectoryPickerDialog picker) {
        this.picker = picker;
        this.fragment = null;
    }

    public DialogResultHandler(WidgetConfigFragment fragment) {
        this.picker = null;
        this.fragment = fragment;
    }

    @Override
    public void onTextEntered(String name) {
        // The folder is created in the folder the picker shows; the list is rebuilt only when it
        // was created.
        if (App.createFolder(picker.context, picker.selectedDir, name)) {
            picker.updateAdapter();
        }
    }

    @Override
    public void onDirectoryChosen(AlertDialog dialog, FileEntry note) {
        // Stored relative to the notes root under "WIDGET_NOTE_<id>", where loadNote and the
        // widget read it.
        fragment.prefs.edit().putString("WIDGET_NOTE_" + fragment.appWidgetId,
                FileUtils.getRelativePath(note, fragment.notesRoot)).apply();
        fragment.loadNote();
        WidgetUtils.updateWidget(fragment.getContext(), fragment.appWidgetId);
        dialog.dismiss();
    }
}
