/*
 * Answers the fragment's yes/no dialogs: on yes, kind 0 restores the saved title and text, and any
 * other kind saves or reloads the file.
 */
package app.listeners;

import android.content.DialogInterface;

import ru.mivevan.notepad.NoteFragment;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final NoteFragment fragment;

    public ConfirmClickListener(NoteFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch(kind) {
        case 0:
            // Other answers change nothing for kind 0.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Restores the backed-up title and, unless autoEdit is on, flips edit mode and
                // brings the views and keyboard in line with it.
                fragment.et_title.setText(fragment.titleBK);
                if (!fragment.autoEdit) {
                    fragment.isEditMode ^= true;
                    fragment.updateUiForMode();
                    fragment.makeReadOnly(fragment.et_note, !fragment.isEditMode);
                    fragment.makeReadOnly(fragment.et_title, !fragment.isEditMode);
                    fragment.showKeyboard(fragment.isEditMode);
                }

                // A ".md" file (any case) outside edit mode, with autoEdit off, goes through
                // applyText; every other case gets initialText back.
                fragment.fileExtension = fragment.originalExtension();
                if (fragment.fileExtension.equalsIgnoreCase(".md") && !fragment.isEditMode && !fragment.autoEdit) {
                    fragment.applyText();
                } else {
                    fragment.et_note.setText(fragment.initialText);
                }

                // The restored text counts as unchanged, and undo history starts fresh.
                fragment.setNeedSave(false);
                fragment.resetUndoBuffer();
            }
            break;
        default:
            if (which == DialogInterface.BUTTON_POSITIVE) {
                fragment.saveFile();
            } else {
                // Negative and neutral answers both reload the current file.
                fragment.setFile(fragment.file);
            }
            break;
        }

    }
}
