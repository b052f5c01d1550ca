/*
 * Handles clicks for the insert-date option of the receive screen: it saves the checkbox state as
 * the insert-date preference and rebuilds the date views so they reflect it.
 */
package app.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.mivevan.notepad.ReceiveFragment;

public final class InsertDateListener implements View.OnClickListener {
    public final ReceiveFragment fragment;
    public final TextInputEditText dateField;
    public final TextInputLayout inputLayout;
    public final CheckBox checkBox;

    public InsertDateListener(ReceiveFragment fragment, CheckBox checkBox, TextInputEditText dateField,
                               TextInputLayout inputLayout) {
        this.fragment = fragment;
        this.checkBox = checkBox;
        this.dateField = dateField;
        this.inputLayout = inputLayout;
    }

    @Override
    public final void onClick(View v) {
        ReceiveFragment fragment = this.fragment;
        CheckBox checkBox = this.checkBox;

        // When this listener is set on the same CheckBox, the box has already toggled itself by
        // the time onClick runs, so the new state is what gets stored.
        fragment.app.prefs.edit().putBoolean("SAVE_AS_FLD_INS_DATE", checkBox.isChecked()).apply();
        fragment.initDateViews(dateField, inputLayout, checkBox);
    }
}
