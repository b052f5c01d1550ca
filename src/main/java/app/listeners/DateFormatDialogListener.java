/*
 * Saves the date format chosen in a single-choice dialog and redraws the receive screen's date
 * views to match the new setting.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.mivevan.notepad.ReceiveFragment;

public final class DateFormatDialogListener implements DialogInterface.OnClickListener {
    public final ReceiveFragment fragment;
    public final CheckBox checkBox;
    public final TextInputEditText dateField;
    public final TextInputLayout inputLayout;

    public DateFormatDialogListener(ReceiveFragment fragment, TextInputEditText dateField,
                                      TextInputLayout inputLayout, CheckBox checkBox) {
        this.fragment = fragment;
        this.dateField = dateField;
        this.inputLayout = inputLayout;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dlg, int idx) {
        // The stored value runs in reverse of the clicked index: index 0 stores 4, index 3 stores
        // 1 and index 4 stores 0.
        fragment.app.prefs.edit().putInt("SAVE_AS_FLD_DATE_FORMAT", 4 - idx).apply();
        fragment.initDateViews(dateField, inputLayout, checkBox);
    }
}
