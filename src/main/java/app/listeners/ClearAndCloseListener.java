/*
 * Discards the open note's title and body, clears its need-save flag and then finishes the
 * activity, with the flag cleared before finish is called.
 */
package app.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.SecondActivity;

public final class ClearAndCloseListener implements View.OnClickListener {
    public final SecondActivity activity;

    public ClearAndCloseListener(SecondActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) {
        NoteFragment fragment = activity.noteFragment;
        fragment.et_title.setText("");
        fragment.et_note.setText("");
        fragment.setNeedSave(false);
        activity.finish();
    }
}
