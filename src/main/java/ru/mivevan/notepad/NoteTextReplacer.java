/*
 * Dialog text-input callback that writes the entered text over the range start to end of the
 * fragment's note editor.
 */
package ru.mivevan.notepad;

public final class NoteTextReplacer implements DialogUtils.TextInputListener {
	public final NoteFragment fragment;
	public final String text;
	public final int start, end;

	public NoteTextReplacer(NoteFragment fragment, String text, int start, int end) {
		this.fragment=fragment;
		this.text=text;
		this.start=start;
		this.end=end;
	}

	@Override
	public void onTextEntered(String inputText) {
		// Entering the original text unchanged leaves the editor and its undo state untouched.
		if (text.equals(inputText)) return;
		fragment.et_note.getText().replace(start, end, inputText);
	}
}
