package app.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import ru.mivevan.notepad.NoteFragment;

/**
 * Every change marks the note dirty unless it is read-only. Unlike NoteTextWatcher, it has no
 * loadingDepth or edit-mode guard. After each change it rechecks whether the title is still synced.
 */
public final class NoteSaveWatcher implements TextWatcher {
    public final NoteFragment fragment;

    public NoteSaveWatcher(NoteFragment noteFragment) {
        this.fragment = noteFragment;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        this.fragment.setNeedSave(!this.fragment.IsOnlyView);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        this.fragment.checkAutoTitle();
    }
}
