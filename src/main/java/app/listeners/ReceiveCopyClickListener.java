package app.listeners;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.ReceiveFragment;

/**
 * Opens a folder picker that is rooted at, and starts in, the app's dbRoot. The chosen folder goes
 * to InsertLinkCallback together with the same fragment and text field.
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
        ReceiveFragment fragment = this.fragment;
        DirectoryPickerDialog directoryPicker = new DirectoryPickerDialog(fragment.getContext(), fragment.app.dbRoot, fragment.app.dbRoot, null, null);
        directoryPicker.setTitle();
        directoryPicker.setButtonCaption();
        directoryPicker.onSelectListener = new InsertLinkCallback(fragment, this.editText);
        directoryPicker.show();
    }
}
