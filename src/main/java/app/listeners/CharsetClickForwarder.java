/*
 * Forwards a tap in the charset list to the fragment's clickListener, passing the fragment's own
 * dialog rather than the one received; with a null listener the tap does nothing.
 */
package app.listeners;

import android.content.DialogInterface;

public final class CharsetClickForwarder implements DialogInterface.OnClickListener {
    public final CharsetDialogFragment fragment;
    public CharsetClickForwarder(CharsetDialogFragment fragment) { this.fragment = fragment; }
    @Override public void onClick(DialogInterface dialog, int which) {
        if (fragment.clickListener != null) fragment.clickListener.onClick(fragment.getDialog(), which);
    }
}
