/*
 * Records where the note text was lifted from and, when the note view is tagged, routes touches to
 * the fragment's gesture detector.
 */
package app.listeners;

import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import ru.mivevan.notepad.NoteFragment;

public final class NoteTouchListener implements View.OnTouchListener {
    public final NoteFragment fragment;

    public NoteTouchListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        NoteFragment fragment = this.fragment;
        // The cursor offset is recorded when the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Maps the lift point to a line by its y, then to a character offset by its x, in
            // et_note's text layout.
            float x = event.getX();
            float y = event.getY();
            Layout layout = fragment.et_note.getLayout();
            int line = layout.getLineForVertical((int)y);
            int offset = layout.getOffsetForHorizontal(line, x);
            if (offset >= 0) {
                fragment.cursorPosition = offset;
            }
        }

        // Untagged, the event is left unconsumed; tagged, the result is doubleTapPending after the
        // detector has seen the event.
        if (fragment.et_note.getTag() == null) {
            return false;
        } else {
            fragment.gestureDetector.onTouchEvent(event);
            return fragment.doubleTapPending;
        }
    }
}
