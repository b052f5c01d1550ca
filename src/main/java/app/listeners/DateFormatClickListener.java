/*
 * Opens the date-format dialog from the receive screen and hooks its item clicks to a
 * DateFormatDialogListener. That listener gets the same fragment, text field, layout and checkbox.
 */
package app.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.lite.R;

public final class DateFormatClickListener implements View.OnClickListener {
    public final TextInputEditText editText;
    public final ReceiveFragment fragment;
    public final TextInputLayout layout;
    public final CheckBox checkBox;

    public DateFormatClickListener(ReceiveFragment receiveFragment, TextInputEditText editText,
                                   TextInputLayout layout, CheckBox checkBox) {
        this.fragment = receiveFragment;
        this.editText = editText;
        this.layout = layout;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        InsertDateDialogFragment dateDialog = new InsertDateDialogFragment(R.string.dateFormat);
        // The listener is set before show, because ForwardingClickListener reads it only when an
        // item is tapped.
        dateDialog.listener = new DateFormatDialogListener(fragment, editText, layout, checkBox);
        // Uses the parent fragment manager with an empty tag, so the dialog is not looked up by
        // tag later.
        dateDialog.show(fragment.getParentFragmentManager(), "");
    }
}
