/*
 * Handles a dialog button for one of three actions chosen by kind: setting the colour of file
 * entries, starting decryption after a positive answer, or building a Markdown link from two text
 * fields. The three Object fields hold different objects for each kind and are cast back in
 * onClick, so a mismatch fails with ClassCastException at click time.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.NoteActionListener;
import ru.mivevan.notepad.DialogUtils;

import util.FileUtils;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Arguments arrive as second, first, third. For kind 0, second is the entry list, first the
     * Activity and third the callback; any kind other than 0 or 1 is the link case, with second
     * the listener and first and third the title and link fields.
     */
    public ActionDialogClickListener(Object second, Object first, Object third, int kind) {
        this.kind = kind;

        this.second = second;
        this.first = first;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(kind) {
            case 0:
                ArrayList<FileEntry> list       = (ArrayList<FileEntry>) second;
                Activity             sActivity  = (Activity) first;
                NoteActionListener   sCallback  = (NoteActionListener) third;

                for(FileEntry entry: list) {
                    // Entries named "." or ".." keep their colour.
                    if (!entry.getName().equals(".") && !entry.getName().equals("..")) {
                        FileUtils.setColor(sActivity, entry, -1);
                    }
                }
                dialog.dismiss();
                // The callback must be a FileListFragment, and the list is only refreshed when one
                // is given.
                if (sCallback != null) {
                    ((FileListFragment) sCallback).refreshCurrentPage();
                }
                App.markBackupNeeded(sActivity);

                break;
            case 1:
                Activity           dActivity = (Activity)    first;
                ArrayList<FileEntry> toProcess  = (ArrayList<FileEntry>) second;
                NoteActionListener dCallback = (NoteActionListener) third;

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DialogUtils.startSplash(dActivity);
                    // Decryption runs on its own thread after the splash is shown, keeping the UI
                    // thread free; other buttons start nothing.
                    new Thread(new DecryptTask(
                            dActivity,
                            toProcess,
                            dCallback
                    )).start();
                }
                break;
            default:
                DialogUtils.TextInputListener listener     = (DialogUtils.TextInputListener)   second;

                EditText titleEdit    = (EditText)                    first;
                EditText linkEdit     = (EditText)                    third;

                if (listener != null) {
                    // Example: title "Docs" and link "a.md" give [Docs](a.md).
                    String mdLink = "[" + titleEdit.getText().toString() + "](" + linkEdit.getText() + ")";
                    listener.onTextEntered(mdLink);
                }
                break;
        }

    }

    /**
     * Fixes kind to 1, the decryption case.
     */
    public ActionDialogClickListener(Activity activity, ArrayList<FileEntry> items, NoteActionListener callback) {
        this.kind = 1;

        this.first      = activity;
        this.second     = items;
        this.third      = callback;
    }
}
