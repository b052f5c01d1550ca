package app.listeners;

import storage.FileEntry;

import ru.mivevan.notepad.FileListFragment;

/**
 * Callbacks a notes list gives its host: start a new note, refresh the title, open a file, and
 * register itself as the current list.
 */
public interface NoteActionListener {
    void startNewNote();

    void refreshTitle(FileEntry folder);

    void onFileChosen(FileEntry file);

    void setCurrentFragment(FileListFragment fragment);
}
