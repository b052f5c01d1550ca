package app.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.SecondActivity;

public final class ClearAndCloseListener implements View.OnClickListener {
    public final SecondActivity activity;

    public ClearAndCloseListener(SecondActivity a) { this.activity = a; }

    @Override
    public void onClick(View v) {
        NoteFragment f = activity.noteFragment;
        // Discards the typed title and text and marks the note clean before closing.
        f.et_title.setText("");
        f.et_note.setText("");
        f.setNeedSave(false);
        activity.finish();
    }
}
