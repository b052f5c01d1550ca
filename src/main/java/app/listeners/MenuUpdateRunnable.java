/*
 * Rechecks the main menu's section items in order: notes, then restore, then trash. Each
 * recheckItem call runs only when the one before it returned false, so the first that returns true
 * ends the chain.
 */
package app.listeners;

import android.view.Menu;

import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.lite.R;

public final class MenuUpdateRunnable implements Runnable {
  public final MainActivity activity;
  public final Menu menu;

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    Menu menu = this.menu;
    if (!activity.recheckItem(menu, R.id.action_notes))
      if (!activity.recheckItem(menu, R.id.action_restore))
        activity.recheckItem(menu, R.id.action_trash);
  }

  public MenuUpdateRunnable(MainActivity mainActivity, Menu menu) {
    this.activity = mainActivity;
    this.menu = menu;
  }
}
