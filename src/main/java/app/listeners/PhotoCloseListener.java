/*
 * Finishes the PhotoViewActivity it was built with whenever the view it is attached to is clicked.
 */
package app.listeners;

import android.view.View;

import ru.mivevan.notepad.PhotoViewActivity;

public final class PhotoCloseListener implements View.OnClickListener {
    public final PhotoViewActivity activity;
    public PhotoCloseListener(PhotoViewActivity activity) { this.activity = activity; }
    @Override public void onClick(View v) { activity.finish(); }
}
