/*
 * Redraws color cells of a ColorPickerDialog as they are pressed and released, keeping the pressed
 * view in the dialog's selectedView.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import ru.mivevan.notepad.ColorPickerDialog;

public final class TouchInvalidateListener implements View.OnTouchListener {
    public final ColorPickerDialog dialog;

    public TouchInvalidateListener(ColorPickerDialog dialog) { this.dialog = dialog; }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dialog.selectedView = v;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release redraws the view stored at press time, which may differ from the view
                // reporting the event, and then forgets it.
                v = dialog.selectedView;
                dialog.selectedView = null;
                break;

            default: return false;
        }
        // redraw the pressed view so its pressed state shows or clears
        if (v != null) v.invalidate();
        // Returning false leaves the event to the view's own click handling.
        return false;
    }
}
