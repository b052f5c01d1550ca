/*
 * Handles a pick in the charset list by passing the fragment's current file and the chosen name to
 * setFileWithCharset. It then asks whether to continue, and ConfirmClickListener kind 1 saves the
 * file on yes and calls setFile on any other answer.
 */
package app.listeners;

import android.content.DialogInterface;

import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class CharsetChoiceListener implements DialogInterface.OnClickListener {
    public final NoteFragment fragment;
    public final CharsetDialogFragment charsets;

    public CharsetChoiceListener(NoteFragment fragment, CharsetDialogFragment charsets) {
        this.fragment = fragment;
        this.charsets = charsets;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the index of the chosen entry in the charset list.
        String charsetName = charsets.charsets.get(which).toString();
        fragment.setFileWithCharset(fragment.file, charsetName);
        String message = fragment.getResources().getString(R.string.charset_query, new Object[]{charsetName});
        DialogUtils.showYesNoDialog(fragment.requireContext(), fragment.getString(R.string.continue_query), message, new ConfirmClickListener(fragment, 1));
    }
}
