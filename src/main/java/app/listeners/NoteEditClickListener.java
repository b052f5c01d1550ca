/*
 * Forwards every click on the bound view to the note fragment's editLabels, with no other work.
 */
package app.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;

public final class NoteEditClickListener implements View.OnClickListener {
    public final NoteFragment fragment;

    public NoteEditClickListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.editLabels();
    }
}
