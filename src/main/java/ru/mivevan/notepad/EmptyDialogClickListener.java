/*
 * Provides a DialogInterface click listener that ignores every click, for buttons needing no
 * action.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
   // Intentionally does nothing.
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
