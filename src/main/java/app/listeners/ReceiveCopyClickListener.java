package app.listeners;

import android.content.Context;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.ReceiveFragment;

/**
 * Opens a folder picker that is rooted at, and starts in, the app's dbRoot. The chosen folder goes
 * to ReceiveFolderSelectedListener together with the same fragment and text field.
 */
public final class ReceiveCopyClickListener implements View.OnClickListener {
    public final TextInputEditText editText;
    public final ReceiveFragment fragment;

    public ReceiveCopyClickListener(ReceiveFragment receiveFragment, TextInputEditText textInputEditText) {
        this.fragment = receiveFragment;
        this.editText = textInputEditText;
    }

    @Override
    public final void onClick(View view) {
        ReceiveFragment f = this.fragment;
        TextInputEditText editText = this.editText;
        Context s = f.getContext();
        DirectoryPickerDialog directoryPicker = new DirectoryPickerDialog(s, f.app.dbRoot, f.app.dbRoot, null, null);
        directoryPicker.setTitle();
        directoryPicker.setButtonCaption();
        directoryPicker.onSelectListener = new InsertLinkCallback(f, editText);
        directoryPicker.show();
    }
}
