package app.listeners;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import ru.mivevan.notepad.MainActivity;

public final class RemoveShortcutListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MenuItem item;
    public RemoveShortcutListener(MainActivity a, MenuItem i) { this.activity = a; this.item = i; }
    @Override public void onClick(View v) {
        // The item's intent action is the key stored in the recent list.
        String action = item.getIntent().getAction();
        ArrayList l = MainActivity.loadRecentList(activity.app);
        // Removes only the first match, and a missing key leaves the list unchanged.
        l.remove(action);
        MainActivity.saveRecentList(activity.app, l);
        activity.rebuildRecentMenu();
    }
}
