package app.listeners;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;

import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.SecondActivity;

public final class OpenEditorClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public OpenEditorClickListener(MainActivity a, int k) { this.kind = k; this.activity = a; }

    @Override
    public void onClick(View v) {
        // Kind 0 opens the query editor, and every other kind opens the bookmark editor in
        // SecondActivity.
        switch (this.kind) {
            case 0: {
        Intent i = new Intent(activity, SecondActivity.class);
        i.setAction("EditQueries");
        activity.startActivity(i);
        activity.drawerLayout.closeDrawer(GravityCompat.START);
        return;

            }

            default: {
        Intent i = new Intent(activity, SecondActivity.class);
        i.setAction("EditBookmarks");
        activity.startActivity(i);
        activity.drawerLayout.closeDrawer(GravityCompat.START);
        return;

            }
        }
    }
}
