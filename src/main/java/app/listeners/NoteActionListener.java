package app.listeners;

import storage.FileEntry;

import ru.mivevan.notepad.FileListFragment;

/**
 * These are the callbacks a host receives as note and file actions complete.
 */
public interface NoteActionListener {
    void onFinished();

    void onFileRemoved(FileEntry target);

    void onFileChosen(FileEntry remove);

    void onItemChosen(FileListFragment item);
}
