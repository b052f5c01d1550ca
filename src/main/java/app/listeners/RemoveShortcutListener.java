/*
 * Removes one entry from the recent list in MainActivity. The menu item's intent action is removed
 * from the stored list, the list is saved back and the menu is rebuilt. An action not in the list
 * leaves it unchanged.
 */
package app.listeners;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import ru.mivevan.notepad.MainActivity;

public final class RemoveShortcutListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MenuItem item;
    public RemoveShortcutListener(MainActivity activity, MenuItem item) { this.activity = activity; this.item = item; }
    @Override public void onClick(View v) {
        String action = item.getIntent().getAction();
        ArrayList recentList = MainActivity.loadRecentList(activity.app);
        recentList.remove(action);
        MainActivity.saveRecentList(activity.app, recentList);
        activity.rebuildRecentMenu();
    }
}
