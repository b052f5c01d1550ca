/*
 * Opens SecondActivity from the MainActivity drawer and then closes the start drawer. It uses the
 * action EditQueries for kind 0 and EditBookmarks for any other kind.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;

import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.SecondActivity;

public final class OpenEditorClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public OpenEditorClickListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public void onClick(View v) {
        // Kind is fixed at construction, so one instance always opens the same editor; the two
        // branches differ only in the intent action.
        switch (this.kind) {
            case 0: {
        Intent intent = new Intent(activity, SecondActivity.class);
        intent.setAction("EditQueries");
        activity.startActivity(intent);
        activity.drawerLayout.closeDrawer(GravityCompat.START);
        return;

            }

            default: {
        Intent intent = new Intent(activity, SecondActivity.class);
        intent.setAction("EditBookmarks");
        activity.startActivity(intent);
        activity.drawerLayout.closeDrawer(GravityCompat.START);
        return;

            }
        }
    }
}
