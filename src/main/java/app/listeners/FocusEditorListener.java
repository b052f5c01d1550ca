package app.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;

public final class FocusEditorListener implements View.OnFocusChangeListener {
    public final NoteFragment fragment;

    public FocusEditorListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Only a focus gain records et_note. A focus loss leaves lastFocusedEdit unchanged.
        if (hasFocus) {
            NoteFragment fragment = this.fragment;
            fragment.lastFocusedEdit = fragment.et_note;
        }
    }
}
