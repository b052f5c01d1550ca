/*
 * Handles three clicks on MainActivity, chosen by kind. Kind 0 is the floating button, kind 1
 * opens SecondActivity to edit labels, and any other kind clears the recent list. The drawer
 * actions then close the start drawer.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;

import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.SecondActivity;

public final class MenuActionListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public MenuActionListener(MainActivity activity, int kind) { this.activity = activity; this.kind = kind; }
    @Override public void onClick(View v) {
        switch (kind) {
            case 0:
                // Kind 0 starts a new note unless the current fragment handles the click.
                if (activity.currentFragment == null || !activity.currentFragment.onFabClick()) activity.startNewNote();
                break;
            case 1: {
                Intent intent = new Intent(activity, SecondActivity.class);
                intent.setAction("EditLabels");
                activity.startActivity(intent);
                activity.drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
            default: {
                // Recent entries are stored under the keys "r0", "r1" and so on, up to one below
                // MAX_RECENT, and each key is removed with its own apply.
                for (int i = 0; i < MainActivity.MAX_RECENT; i++) activity.app.prefs.edit().remove("r" + i).apply();
                // The recent section is collapsed and rebuilt from the now empty preferences.
                activity.recentExpanded = false;
                activity.rebuildRecentMenu();
                activity.toggleRecent(false);
                activity.drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
        }
    }
}
