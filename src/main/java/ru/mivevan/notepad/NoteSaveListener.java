/*
 * Dialog text-input callback that holds a context, a note and an action listener, and passes all
 * three with the entered text to App.renameNote.
 */
package ru.mivevan.notepad;

import android.content.Context;

import storage.FileEntry;

public final class NoteSaveListener implements DialogUtils.TextInputListener {
	public final Context context;
	public final FileEntry note;
	public final NoteActionListener listener;

	public NoteSaveListener(Context context, FileEntry note, NoteActionListener listener) {
		this.context=context;
		this.note=note;
		this.listener=listener;
	}

	@Override
	public void onTextEntered(String inputText) {
		App.renameNote(context, note, inputText, listener);
	}
}
