/*
 * Builds an alert dialog that lists charsets the runtime supports and reports the tapped row
 * through CharsetClickForwarder, with the row index as which.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.nio.charset.Charset;
import java.util.ArrayList;

import ru.mivevan.notepad.lite.R;

public class CharsetDialogFragment extends DialogFragment {
    public DialogInterface.OnClickListener clickListener;
    /**
     * Filled in onCreateDialog in the sorted key order of Charset.availableCharsets, so a click
     * index maps back to a name in this list.
     */
    public ArrayList<CharSequence> charsets = new ArrayList<CharSequence>();


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.action_chage_charset);

        // offer the windows-* code pages and the UTF variants other than UTF-8
        for (String name : Charset.availableCharsets().keySet())
            if (name.startsWith("windows-") || (name.startsWith("UTF-") && !name.equals("UTF-8"))) charsets.add(name);
        // The list is copied into an array because setItems takes a CharSequence array.
        CharSequence[] items = new CharSequence[charsets.size()];
        items = charsets.toArray(items);

        builder.setItems(items, new CharsetClickForwarder(this));
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

}
