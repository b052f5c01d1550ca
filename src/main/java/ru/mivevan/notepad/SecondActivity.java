/*
 * Hosts several secondary screens, chosen by the intent action in handleIntent: settings, theme
 * settings, about, widget or shortcut setup, bookmarks, labels, queries and the note editor, which
 * is the fallback. onCreate applies the theme and records the popup theme, dark mode and
 * rich-theme values, and onResume passes them to ThemeHelper so the activity is recreated if they
 * changed. The settings screen keeps its fragment in settingsFragment so that folder-picker
 * results (codes 1041 and 1042) can update its paths and take persistent URI permissions.
 * SingleTaskActivity subclasses this and overrides handleIntent.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listeners.ClearAndCloseListener;

import ru.mivevan.notepad.lite.R;

public class SecondActivity extends AppCompatActivity {
    /**
     * The popup theme, dark mode and rich theme are captured at creation so onResume can detect a
     * change.
     */
    public int popupTheme = 0;
    public boolean useDarkTheme = false;
    public boolean richTheme = false;
    public App app;
    /**
     * Set only when the note layout is shown; it stays null on the other screens.
     */
    public NoteFragment noteFragment = null;
    /**
     * Set only by the "ShowSettings" branch; onActivityResult ignores results while it is null.
     */
    public SettingsFragment settingsFragment;

    @Override
    public void onResume(){
        super.onResume();
        ThemeHelper.recreateIfChanged(this, popupTheme, useDarkTheme, richTheme);
    }

    @Override
    public void recreate() {
        // From API 24 the framework recreate is called directly. On older versions it is posted to
        // a Handler, so it runs on a later message-loop turn instead of inside the current call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.recreate();
        } else {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SecondActivity.super.recreate();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before any view is
        // inflated.
        popupTheme = ThemeHelper.applyTheme(this);
        useDarkTheme = ThemeHelper.isNightModeActive(this);
        richTheme = ThemeHelper.richTheme;
        ThemeHelper.styleNavigationBar(getWindow(), useDarkTheme);
        super.onCreate(savedInstanceState);
        app = (App) getApplication();

        ThemeHelper.updateWindowColors(this, richTheme);
        // handleIntent sets the content view, so it must run before setUpToolbar, which looks the
        // toolbar up in that layout.
        handleIntent(getIntent(), savedInstanceState);
        setUpToolbar();
    }

    public void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Layouts without a toolbar, or a branch that finished without setting content, skip the
        // action bar setup.
        if(toolbar == null)
            return;
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ThemeHelper.updateTaskDescription(this, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The up arrow closes the activity rather than navigating inside it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete:
                // ClearAndCloseListener handles the answer to the delete confirmation for the open
                // note.
                app.confirmDelete(this, noteFragment.file,
                        R.string.query_delete_note, new ClearAndCloseListener(this));
                return true;
            case R.id.action_info:
                // Calls saveIfModified first, so the properties are read after any pending save.
                if(noteFragment != null)
                    noteFragment.saveIfModified();
                app.showProperties(this, noteFragment.file);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The note menu is added only when a note is shown and IsOnlyView is false.
        if(noteFragment != null && !noteFragment.IsOnlyView)
            getMenuInflater().inflate(R.menu.menu_note_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void keepScreenOnIfEnabled(){
        // The screen is kept on unless the "keepNoteScreenOn" preference is false; it defaults to
        // true.
        if(app.prefs.getBoolean("keepNoteScreenOn", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if(settingsFragment == null || resultCode != Activity.RESULT_OK)
            return;
        FragmentActivity activity;
        if (requestCode == 1001) {
            activity = settingsFragment.requireActivity();
        } else if (requestCode == 1041) {
            // 1041 is the database-folder picker. The path field and the stored path are updated
            // before the permission is taken, so a failed grant leaves the new path set and only
            // shows a toast.
            settingsFragment.databasePath.setText(resultData.getDataString());
            settingsFragment.updateDatabasePath();
            ContentResolver resolver = settingsFragment.requireActivity().getContentResolver();
            try {
                // A persistable grant keeps read and write access to the chosen tree after the app
                // restarts.
                resolver.takePersistableUriPermission(resultData.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                activity = settingsFragment.requireActivity();
                DialogUtils.showToastRes(activity, R.string.new_db_path_error);
            }
        } else if (requestCode == 1042) {
            // 1042 is the backup-folder picker and follows the same steps as 1041.
            settingsFragment.backupPath.setText(resultData.getDataString());
            settingsFragment.updateBackupPath();
            ContentResolver resolver = settingsFragment.requireActivity().getContentResolver();
            try {
                resolver.takePersistableUriPermission(resultData.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                activity = settingsFragment.requireActivity();
                DialogUtils.showToastRes(activity, R.string.new_backup_path_error);
            }
        }
    }

    public void handleIntent(Intent intent, Bundle savedInstanceState) {
        // A launch without an action is taken as an empty one, which opens the note screen.
        String action = intent.getAction() != null ? intent.getAction() : "";
        if (action.equals("ShowSettings")) {
            setContentView(R.layout.activity_second_prefs);
            // Kept in the field so picker results in onActivityResult can reach the settings
            // screen.
            settingsFragment = new SettingsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_layout, settingsFragment);
            fragmentTransaction.commit();
            setTitle(R.string.action_settings);
        } else if (action.equals("ShowThemeSettings")) {
            setContentView(R.layout.activity_second_prefs);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_layout, new ThemePreferencesFragment());
            fragmentTransaction.commit();
            setTitle(R.string.color_theme_summary);
        } else if (action.equals("ShowAbout")) {
            setContentView(R.layout.activity_second_about);
            setTitle(R.string.action_about);
        } else if (action.equals("android.intent.action.CREATE_SHORTCUT")
                || action.equals("WidgetConfigure")) {
            setContentView(R.layout.activity_second_widget_config);
            setTitle(R.string.widget_config_title);
        } else if(action.equals("CloseNotification")) {
            // A missing id defaults to 0. The notification is cancelled and the activity finishes
            // without setting any content view.
            int notificationId = intent.getIntExtra("NotificationId", 0);
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            finish();
        } else if (action.equals("EditBookmarks")) {
            setContentView(R.layout.activity_second_bookmarks);
            setTitle(R.string.bookmarks);
        } else if (action.equals("EditLabels")) {
            setContentView(R.layout.activity_second_labels);
            setTitle(R.string.labels);
        } else if (action.equals("EditQueries")) {
            setContentView(R.layout.activity_second_queries);
            setTitle(R.string.queries);
        } else {
            keepScreenOnIfEnabled();
            setContentView(R.layout.activity_second_note);
            noteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.note_fragment_note);
            // The note is set up only on a fresh launch; after a recreation it is not set again
            // here.
            if(savedInstanceState == null){
                if (action.equals("NewNote")) {
                    noteFragment.saveIfModified();
                    // The new note goes in the app's current directory, and the title and label
                    // chips are refreshed for it.
                    noteFragment.parentDir = noteFragment.app.getCurrentDir();
                    noteFragment.newFile();
                    noteFragment.updateTilelabel();
                    noteFragment.updateLabelChips();
                } else if (action.equals("OpenNote")) {
                    noteFragment.setFile(app.openedNote);
                } else if (action.equals("OpenNoteReadOnle")) {
                    noteFragment.setFile(app.openedNote);
                    noteFragment.setReadOnly(true);
                }
            }
        }
    }
}
