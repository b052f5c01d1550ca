/*
 * Records each text change of the TextView as a position, the replaced text and the inserted text,
 * in a list with a current index. A new change drops every record at or after the index, appends
 * itself and advances the index. canUndo is true while the index is above zero.
 */
package app.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Records the edits of a TextView for undo
 */
public final class UndoHelper {
    public TextView textView;
    public EditHistory history;
    // While set, text changes are not recorded
    public boolean isUndoing = false;

    public final class EditRecord {
        public final int position;
        public final CharSequence oldText;
        public final CharSequence newText;

        public EditRecord(int position, CharSequence oldText, CharSequence newText) {
            this.position = position;
            this.oldText = oldText;
            this.newText = newText;
        }
    }

    public final class EditHistory {
        /**
         * Number of records before the current point. With three records and index 1, the next
         * edit removes two records and then appends, which leaves two records and index 2.
         */
        public int index = 0;
        public final LinkedList<EditRecord> records = new LinkedList<>();
    }

    public final boolean canUndo() {
        return history.index > 0;
    }

    public UndoHelper(TextView textView) {
        this.textView = textView;
        history = new EditHistory();
        UndoWatcher watcher = new UndoWatcher();

        textView.addTextChangedListener(watcher);
    }

    public final class UndoWatcher implements TextWatcher {
        public CharSequence beforeText;

        UndoWatcher() {
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (isUndoing) return;
            // Runs before the change, so the span about to be replaced can still be read;
            // onTextChanged then pairs it with the inserted span.
            beforeText = charSequence.subSequence(start, start + before);
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (isUndoing) return;
            EditRecord item = new EditRecord(start, beforeText,
                    charSequence.subSequence(start, start + count));

            while (history.records.size() > history.index) {
                history.records.removeLast();
            }

            history.records.add(item);
            history.index++;
        }

        @Override
        public final void afterTextChanged(Editable editable) {
        }
    }
}
