package app.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;

public final class NoteFocusListener implements View.OnFocusChangeListener {
    public final NoteFragment fragment;

    public NoteFocusListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        NoteFragment fragment = this.fragment;
        // Only gaining focus is recorded, and it is always et_title, whichever view this listener
        // is set on.
        if (hasFocus) {
            fragment.lastFocusedEdit = fragment.et_title;
        }
    }
}
