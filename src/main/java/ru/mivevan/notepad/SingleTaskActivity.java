/*
 * Opens notes from a home-screen widget, from a content URI or from shared content, and passes
 * every other action to SecondActivity's handleIntent. handleIntent and onNewIntent are final.
 * onNewIntent removes all current fragments and runs handleIntent again with no saved state, so an
 * activity that is reused rebuilds its screen for the new intent.
 */
package ru.mivevan.notepad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import util.FileUtils;
import storage.FileEntry;
import ru.mivevan.notepad.lite.R;

public class SingleTaskActivity extends SecondActivity {
    @Override
    public final void handleIntent(Intent intent, Bundle savedInstanceState) {
        // An explicit launch may carry no action; it then falls through like any other action
        String action = intent.getAction() != null ? intent.getAction() : "";
        String type = intent.getType();
        if (action.equals("WidgetOpenNote")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            int widgetID = intent.getIntExtra("appWidgetID", 0);
            // Each widget's note path is stored under "WIDGET_NOTE_" plus its id; for example,
            // widget 7 reads "WIDGET_NOTE_7". The path is resolved relative to dbRoot.
            String noteName = preferences.getString("WIDGET_NOTE_" + Integer.toString(widgetID), "");
            FileEntry note = FileUtils.findByPath(app.dbRoot, noteName);
            if( note != null && !note.isDirectory()) {
                keepScreenOnIfEnabled();
                setContentView(R.layout.activity_second_note);
                noteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.note_fragment_note);
                noteFragment.setFile(note);
            } else {
                setContentView(R.layout.activity_second_widget_config);
            }
        } else if (action.equals("OpenNoteUri")) {
            FileEntry note = NotepadContentProvider.resolveEntry(this, intent.getData());
            keepScreenOnIfEnabled();
            // The note layout is set before the check, so noteFragment exists even when the
            // activity finishes right after.
            setContentView(R.layout.activity_second_note);
            noteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.note_fragment_note);
            if (note == null || note.isDirectory() || !note.exists()) {
                DialogUtils.showToast(this, getString(R.string.file_does_not_exists), Toast.LENGTH_SHORT);
                finish();
            } else {
                noteFragment.setFile(note);
            }
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Shared content needs a notes folder to save into; without dbRoot the activity
            // finishes with a toast.
            if(app.dbRoot == null) {
                DialogUtils.showToast(this, getString(R.string.directory_does_not_exists), Toast.LENGTH_SHORT);
                finish();
                return;
            }
            if ("text/plain".equals(type)) {
            }
            setContentView(R.layout.activity_second_receive);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if(app.dbRoot == null) {
                DialogUtils.showToast(this, getString(R.string.directory_does_not_exists), Toast.LENGTH_SHORT);
                finish();
                return;
            }
            setContentView(R.layout.activity_second_receive);
        } else {
            super.handleIntent(intent, savedInstanceState);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A layout's fragments can be inflated only once per fragment manager, so the shown ones
        // are removed first (a note has saved its edits on pause).
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            transaction.remove(fragment);
        transaction.commitNow();
        noteFragment = null;
        // Null saved state makes the inherited note branch set its file again for the new intent.
        handleIntent(getIntent(), null);
        setUpToolbar();
    }
}
