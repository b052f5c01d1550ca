package app.listeners;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;

import storage.FileEntry;

import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class FilePickClickListener implements View.OnClickListener {
    public final TextInputEditText editText;
    public final Button button;
    public final ReceiveFragment fragment;

    public FilePickClickListener(ReceiveFragment receiveFragment, TextInputEditText editText, Button button) {
        this.fragment = receiveFragment;
        this.editText = editText;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        FragmentActivity activity = this.fragment.getActivity();
        FileEntry root = this.fragment.app.dbRoot;
        // The file picker is rooted at, and starts in, dbRoot. The chosen file goes to
        // DeleteSelectedListener with the same text field and button.
        DialogUtils.showDirectoryPicker(activity, R.string.select_file, root, root, false,
                new DeleteSelectedListener(this.fragment, this.editText, this.button));
    }
}
