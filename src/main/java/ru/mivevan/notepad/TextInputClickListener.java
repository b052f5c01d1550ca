/*
 * Positive-button handler that passes the edit field's current text to a TextInputListener;
 * showNumericInputDialog uses it for its OK button.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;
import android.widget.EditText;

public final class TextInputClickListener implements DialogInterface.OnClickListener
{
    public final DialogUtils.TextInputListener listener;
    public final EditText input;

    public TextInputClickListener(DialogUtils.TextInputListener listener_, EditText edit_)
    {
        listener = listener_;
        input = edit_;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // A null listener is skipped, so OK then only closes the dialog.
        if (listener != null)
        {
            listener.onTextEntered(input.getText().toString());
        }
    }
}
