/*
 * Checks a password typed into a text dialog with FileCrypto.unlock against the app's stored
 * encryptedPassword. On success it refreshes the activity's navigation and shows the
 * access-granted hint through showHintOnce; otherwise it shows an invalid-password toast.
 */
package ru.mivevan.notepad;

import ru.mivevan.notepad.lite.R;

public final class PasswordInputListener implements DialogUtils.TextInputListener {
   public final MainActivity activity;

   public PasswordInputListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onTextEntered(String password) {
      if (FileCrypto.unlock(password, this.activity.app.encryptedPassword)) {
         this.activity.refreshNavigation();
         DialogUtils.showHintOnce(this.activity, R.string.access_granted);
      } else {
         DialogUtils.showToastRes(this.activity, R.string.invalid_password);
      }

   }
}
