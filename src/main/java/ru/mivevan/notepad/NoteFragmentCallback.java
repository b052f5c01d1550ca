/*
 * Wraps a NoteFragment as a DialogUtils.TableInsertListener, holding the fragment in a final
 * field.
 */
package ru.mivevan.notepad;

public final class NoteFragmentCallback implements DialogUtils.TableInsertListener {
   public final NoteFragment fragment;

   public NoteFragmentCallback(NoteFragment fragment) {
      this.fragment = fragment;
   }

}
