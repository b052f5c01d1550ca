/*
 * Rebuilds the activity's labels menu when a text dialog is confirmed; the entered text is
 * ignored.
 */
package ru.mivevan.notepad;

public final class RefreshInputListener implements DialogUtils.TextInputListener {
   public final MainActivity activity;

   public RefreshInputListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onTextEntered(String text) {
      this.activity.rebuildLabelsMenu();
   }
}
