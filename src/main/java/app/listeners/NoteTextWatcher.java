/*
 * Watches the note body while editing. It marks the note as needing a save, rebuilds an automatic
 * title from the first 45 characters and carries list or checkbox markers onto a new line. It then
 * schedules a render and linkifies the text. Changes made while loadingDepth is non-zero or
 * outside edit mode skip everything except linkify.
 */
package app.listeners;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import ru.mivevan.notepad.NoteFragment;

public final class NoteTextWatcher implements TextWatcher {
    public final NoteFragment fragment;

    public NoteTextWatcher(NoteFragment noteFragment) {
        this.fragment = noteFragment;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int insertAt, int before, int count) {
        // A non-zero loadingDepth means text is being set by the program, not typed.
        if (this.fragment.loadingDepth != 0) {
            return;
        }
        if (!this.fragment.isEditMode) {
            return;
        }
        this.fragment.setNeedSave(!this.fragment.IsOnlyView);
        // Only edits starting within the first 45 characters can change the auto title, which is
        // built from at most those 45 characters.
        if (this.fragment.autoTitle && insertAt <= 45) {
            int length = charSequence.length();
            if (length > 45) {
                length = 45;
            }
            this.fragment.et_title.setText(NoteFragment.makeTitle(charSequence.subSequence(0, length).toString()));
            // Set back to true after the title text changes, so later edits keep updating the
            // title.
            this.fragment.autoTitle = true;
        }
        // A single inserted character that is a line break triggers marker continuation;
        // charAt(insertAt) is that new character.
        if (count == 1 && charSequence.length() > 1 && charSequence.charAt(insertAt) == '\n') {
            // Find the start of the line that the new line break ends
            int lineEnd = insertAt - 1;
            while (lineEnd >= 0 && charSequence.charAt(lineEnd) != '\n') {
                lineEnd--;
            }
            // Example: typing Enter after "- a" gives insertAt 3; the scan walks back from index 2
            // to -1, so lineStart is 0.
            int lineStart = lineEnd + 1;
            // Continue a checkbox or list marker on the new line
            final String marker = (lineStart >= 0 && charSequence.length() > lineStart + 2 && charSequence.charAt(lineStart + 1) == ' ')
                    ? ((charSequence.charAt(lineStart) == '\u2610' || charSequence.charAt(lineStart) == '\u2611') ? "\u2610 "
                    : charSequence.charAt(lineStart) == '+' ? "+ "
                    : charSequence.charAt(lineStart) == '-' ? "- "
                    : null)
                    : null;
            // Position just after the new line break, where the marker goes.
            final int cursorAfter = insertAt + 1;
            if (marker != null) {
                // The insert is posted instead of done now, so the Editable is not changed while
                // this change is still being dispatched; the posted insert fires this watcher
                // again with count 2, which does not re-trigger.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        NoteTextWatcher.this.fragment.et_note.getText().insert(cursorAfter, marker);
                    }
                });
            }
        }
        // Runs for every counted edit, including ones with no title or marker work.
        this.fragment.scheduleRender();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Runs on every change, loading included, because it has no loadingDepth or edit-mode
        // guard.
        this.fragment.linkify(s);
    }
}
