/*
 * Drives the app's settings screens in SecondActivity under Robolectric. Each test starts the
 * activity with an action naming the screen, ShowSettings or ShowThemeSettings, then clicks
 * preferences and answers the dialogs they open. It checks the App fields, shared preferences,
 * files on disk or static flags that result. The helpers idle the main looper after every click,
 * and waitFor polls for work finished on background threads, such as moving notes or
 * re-encrypting. Static state such as the backup warning flag, FileCrypto keys and night mode is
 * reset after each test so tests stay independent.
 */
package ru.mivevan.notepad;

import static ru.mivevan.notepad.TestFiles.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import ru.mivevan.notepad.lite.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application cast to App is the object the activities use, so its fields show
     * what the settings changed.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        App.showBackupWarning = true;
        FileCrypto.clearKeys();
        // Night mode is reset only when a test changed it, and running activities are forgotten
        // first so the reset doesn't recreate activities this or earlier tests left behind.
        if (ThemeHelper.defaultNightMode != -1) {
            forgetRunningActivities();
            ThemeHelper.setDefaultNightMode(-1);
        }
    }

    /** A night-mode change recreates every AppCompat activity still registered, also those tests left running. */
    private static void forgetRunningActivities() throws Exception {
        // Reflection reaches AppCompatDelegate's static sActivityDelegates collection, and
        // clearing it removes the registered activities from what a night-mode change recreates.
        java.lang.reflect.Field f = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        f.setAccessible(true);
        ((java.util.Collection<?>) f.get(null)).clear();
    }

    private ActivityController<SecondActivity> start(String action) {
        Intent intent = new Intent(app, SecondActivity.class).setAction(action);
        // setup() drives the activity to resumed, and idling then runs what its fragments posted
        // so the preferences are in place.
        ActivityController<SecondActivity> c = Robolectric.buildActivity(SecondActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private SettingsFragment settings() {
        // Each call starts a fresh SecondActivity and returns its settingsFragment field.
        return start("ShowSettings").get().settingsFragment;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, 50 ms apart, about 10 s, idling first so background results
        // posted to the main thread get delivered; the final idle and assertTrue fail the test if
        // done never holds.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(done.call());
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(Preference p) {
        p.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Picks a value in the list dialog the ListPreference opens. */
    private static void choose(ListPreference p, String value) {
        click(p);
        // findIndexOfValue turns the stored value into its row among the entries, so the row
        // clicked matches the value whatever the entry order.
        latest().getListView().performItemClick(null, p.findIndexOfValue(value), 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Types text into the latest input dialog and presses OK. */
    private static void type(String text) {
        AlertDialog d = latest();
        // find, statically imported from TestFiles, locates the dialog's EditText; ok idles
        // afterwards so a follow-up dialog, such as the confirmation entry, is open before the
        // next type.
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        ok(d);
    }

    private String storedPassword() throws Exception {
        java.util.Properties p = new java.util.Properties();
        // Reads .notepad.ini straight from disk under dbRoot, so tests check what was persisted
        // and not only the App field.
        try (java.io.InputStream in = new java.io.FileInputStream(new File(app.dbRoot.getUri().getPath(), ".notepad.ini"))) {
            p.load(in);
        }
        return p.getProperty("EncrypedPassword");
    }

    private SettingsFragment withPassword(String password) {
        // Enters the same password in both create dialogs, as a successful create needs, and
        // returns the fragment for later clicks.
        SettingsFragment f = settings();
        click(f.createKeyPref);
        type(password);
        type(password);
        return f;
    }

    // J67
    @Test
    public void notesLocationMovesNotes() throws Exception {
        File oldRoot = new File(app.getExternalFilesDir(null), "Notepad");
        // The test writes the note into the Notepad folder under external files, the place the
        // move starts from.
        Files.write(new File(oldRoot, "a.txt").toPath(), "note".getBytes(StandardCharsets.UTF_8));
        SettingsFragment f = settings();
        // Choosing internal asks whether to move the existing notes; confirming moves them on a
        // worker, after which dbPath becomes the internal files dir and the path summary shows its
        // Notepad folder.
        choose(f.databasePlace, "internal");
        assertEquals(app.getString(R.string.query_move_db_files), ((android.widget.TextView) latest().findViewById(android.R.id.message)).getText().toString());
        ok(latest());
        File moved = new File(app.getFilesDir(), "Notepad/a.txt");
        waitFor(() -> moved.exists() && app.dbPath.equals(app.getFilesDir().getPath()));
        assertFalse(new File(oldRoot, "a.txt").exists());
        assertEquals(new File(app.getFilesDir(), "Notepad").getPath(), f.databasePath.getSummary().toString());
        // declining the move switches the root and leaves the notes where they are
        choose(f.databasePlace, "external");
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // dbPath is the parent of the Notepad folder, so external gives getExternalFilesDir
        // itself.
        assertEquals(app.getExternalFilesDir(null).getPath(), app.dbPath);
        assertTrue(moved.exists());
    }

    // J68
    @Test
    public void backupsLocationMovesBackups() throws Exception {
        File oldRoot = new File(app.getExternalFilesDir(null), "NotepadBackups");
        Files.write(new File(oldRoot, "2024-01-01_00-00-00.zip").toPath(), new byte[]{1});
        SettingsFragment f = settings();
        // No dialog is answered here: choosing a new backup place moves the existing backups on a
        // worker, and backupRoot ends up at the internal NotepadBackups folder.
        choose(f.backupPlace, "internal");
        File moved = new File(app.getFilesDir(), "NotepadBackups/2024-01-01_00-00-00.zip");
        waitFor(() -> moved.exists() && app.backupRoot.getUri().getPath().equals(moved.getParent()));
        assertFalse(new File(oldRoot, "2024-01-01_00-00-00.zip").exists());
    }

    // J67/J68 contentProvider place: the system folder picker is asked for (a SAF tree can't be served here)
    @Test
    public void contentProviderPlaceAsksForTree() {
        SettingsFragment f = settings();
        // Choosing contentProvider shows the path preference; clicking it starts a chooser
        // wrapping ACTION_OPEN_DOCUMENT_TREE for a result, with one request code for notes and
        // another for backups.
        choose(f.databasePlace, "contentProvider");
        assertTrue(f.databasePath.isVisible());
        click(f.databasePath);
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(f.getActivity()).getNextStartedActivityForResult();
        assertEquals(1041, r.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        choose(f.backupPlace, "contentProvider");
        click(f.backupPath);
        assertEquals(1042, shadowOf(f.getActivity()).getNextStartedActivityForResult().requestCode);
    }

    // J69 create: typed twice, stored in .notepad.ini; a mismatch is refused
    @Test
    public void createPassword() throws Exception {
        SettingsFragment f = settings();
        click(f.createKeyPref);
        type("1234");
        // A second entry that differs is rejected with a toast, and encryptedPassword stays empty.
        type("9999");
        assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.encryptedPassword);

        click(f.createKeyPref);
        type("1234");
        type("1234");
        // On success the encrypted password is written to .notepad.ini and unlocks with the plain
        // one; the create item hides and the change and clear items show.
        assertEquals(app.encryptedPassword, storedPassword());
        assertTrue(FileCrypto.unlock("1234", app.encryptedPassword));
        assertFalse(f.createKeyPref.isVisible());
        assertTrue(f.changeKeyPref.isVisible() && f.clearKeyPref.isVisible());
    }

    private void lockedNote() throws Exception {
        File note = new File(app.dbRoot.getUri().getPath(), "secret.txt");
        Files.write(note.toPath(), "hidden".getBytes(StandardCharsets.UTF_8));
        // Encrypts the note with FileCrypto.encryptTree so a password change or removal has a
        // single .locked file to re-encrypt or decrypt.
        assertTrue(FileCrypto.encryptTree(app, app.dbRoot.findFile("secret.txt"), false));
        File[] locked = note.getParentFile().listFiles((d, n) -> n.endsWith(".locked"));
        assertEquals(1, locked.length);
    }

    // J69 change: old password first (a wrong one is refused), then the new one twice
    @Test
    public void changePassword() throws Exception {
        SettingsFragment f = withPassword("1234");
        lockedNote();
        click(f.changeKeyPref);
        // A wrong old password ends the flow with a toast, so the change item is clicked again.
        type("1111");
        assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        click(f.changeKeyPref);
        // The old password comes first, then the new one twice; re-encryption runs in the
        // background and ends with the operation-complete toast.
        type("1234");
        type("5678");
        type("5678");
        waitFor(() -> app.getString(R.string.operation_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(FileCrypto.unlock("1234", app.encryptedPassword));
        assertTrue(FileCrypto.unlock("5678", app.encryptedPassword));
        // The note stays one locked file whose name still decodes to secret.txt, now under the new
        // key.
        File[] locked = new File(app.dbRoot.getUri().getPath()).listFiles((d, n) -> n.endsWith(".locked"));
        assertEquals(1, locked.length);
        assertEquals("secret.txt", FileCrypto.decodeName(locked[0].getName(), false));
    }

    // J69 remove: everything decrypted, password cleared
    @Test
    public void removePassword() throws Exception {
        SettingsFragment f = withPassword("1234");
        lockedNote();
        click(f.clearKeyPref);
        // Only the current password is asked; afterwards the note is plain again, the in-memory
        // and stored passwords are empty and create shows again.
        type("1234");
        waitFor(() -> app.getString(R.string.operation_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", app.encryptedPassword);
        File note = new File(app.dbRoot.getUri().getPath(), "secret.txt");
        assertEquals("hidden", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
        assertEquals("", storedPassword());
        assertTrue(f.createKeyPref.isVisible());
    }

    // J70 font size (FontSizeDialog) and typeface, read back by App.loadFontSettings
    @Test
    public void fontOptions() {
        SettingsFragment f = settings();
        click(f.listFontSizePref);
        // Bar progress 20 shows as 150% in the summary, and loadFontSettings reads the choice back
        // as a list font size of 27.
        f.previewFontConfig.sizeBar.setProgress(20);
        ok(latest());
        assertEquals("150%", f.listFontSizePref.getSummary().toString());
        choose(f.noteTypeFacePref, "Serif");
        app.loadFontSettings();
        assertEquals(27.0f, App.listFontSize, 0.01f);
        assertEquals(android.graphics.Typeface.SERIF, App.noteTypeface);
    }

    // J70 switches read through their static flags
    @Test
    public void switchOptions() {
        SettingsFragment f = settings();
        // Each click toggles a switch whose static flag updates at once; after the three clicks
        // dblClickEdit is hidden.
        click(f.findPreference("hideTitle"));
        click(f.findPreference("useMDToolbar"));
        click(f.findPreference("autoEdit"));
        assertTrue(App.hideTitle);
        assertFalse(NoteFragment.markdownEnabled);
        assertFalse(f.findPreference("dblClickEdit").isVisible());
    }

    // J70 number picker: how many backups are kept
    @Test
    public void maxStoredBackups() {
        SettingsFragment f = settings();
        click(f.maxBackupsPref);
        // The picker's value is stored as a string under MaxStoredBackups, and the summary ends
        // with it.
        find(latest().getWindow().getDecorView(), NumberPicker.class).setValue(3);
        ok(latest());
        assertEquals("3", app.prefs.getString("MaxStoredBackups", ""));
        assertTrue(f.maxBackupsPref.getSummary().toString().endsWith("3"));
    }

    // J71
    @Test
    public void searchFiltersSettings() {
        SettingsFragment f = settings();
        // A query set without submitting filters at once: preferences that don't match, such as
        // the database place, hide, and an empty query shows them again.
        f.searchView.setQuery("font", false);
        assertTrue(f.listFontSizePref.isVisible());
        assertFalse(f.databasePlace.isVisible());
        f.searchView.setQuery("", false);
        assertTrue(f.databasePlace.isVisible());
    }

    private ThemePreferencesFragment theme(ActivityController<SecondActivity> c) {
        // The theme screen is the fragment in R.id.frame_layout; tests fetch it again after
        // changes that may replace it.
        return (ThemePreferencesFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    // J72 primary colour: AppThemeKey2 = <primary>_<accent>, screens take the theme, widgets redrawn
    @Test
    public void primaryColour() {
        // Binds widget id 7 to NoteWidget so the theme change has a widget to update.
        int widget = 7;
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(app, NoteWidget.class);
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(widget, info);
        ActivityController<SecondActivity> c = start("ShowThemeSettings");
        ThemePreferencesFragment t = theme(c);
        click(t.primaryColorPref);
        // Swatch 3 stores ThemePrimaryColor 3 and, with the current accent index, the key
        // deeppurple_ plus the accent's key, and ThemeHelper.themeResId then follows that key.
        t.primaryColorPicker.grid.getChildAt(3).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, app.prefs.getInt("ThemePrimaryColor", -1));
        assertEquals("deeppurple_" + t.colorKeys[app.prefs.getInt("ThemeAccentColor", -1)],
                app.prefs.getString("AppThemeKey2", ""));
        assertEquals(ThemeHelper.findTheme(app.prefs.getString("AppThemeKey2", "")).resId, ThemeHelper.themeResId);
        // A newly started activity resolves colorPrimary from the new theme.
        assertEquals(0xFF673AB7, ThemeHelper.resolveThemeColor(start("ShowSettings").get(), R.attr.colorPrimary));
        // The update broadcast carries the bound id under the app's own extra name, not the
        // platform's EXTRA_APPWIDGET_IDS.
        Intent update = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).findFirst().get();
        assertArrayEquals(new int[]{widget}, update.getIntArrayExtra("ru.mivevan.notepad.appWidgetIds"));
    }

    // The default theme's primary is white: dialog buttons take the accent so they can be seen
    @Test
    public void dialogButtonsTakeAccent() {
        DialogUtils.showYesNoDialog(start("ShowSettings").get(), "?", "", (d, which) -> { });
        assertEquals(0xFF2196F3, latest().getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
    }

    // J72 night mode, default folder colour, icon colouring
    @Test
    public void nightModeAndFolderColour() throws Exception {
        // Cleared first so the night-mode switch recreates only this test's activity.
        forgetRunningActivities();
        ActivityController<SecondActivity> c = start("ShowThemeSettings");
        ThemePreferencesFragment t = theme(c);
        // The night mode is applied at once and stored as a string under ThemeNightMode; the
        // fragment is fetched again after each change because the activity may have been
        // recreated.
        choose(t.nightModePref, "2");
        assertTrue(ThemeHelper.isNightModeActive(app));
        assertEquals("2", app.prefs.getString("ThemeNightMode", ""));
        t = theme(c);
        click(t.richThemePref);
        assertTrue(ThemeHelper.richTheme && app.prefs.getBoolean("RichTheme", false));
        t = theme(c);
        click(t.folderColorPref);
        // Swatch 7 is stored under DefFolderColor and copied to App.defaultFolderColor; the dot
        // colour mode turns BitmapUtils.useIndexColor off.
        t.folderColorPicker.grid.getChildAt(7).performClick();
        assertEquals(7, app.prefs.getInt("DefFolderColor", -1));
        assertEquals(7, App.defaultFolderColor);
        choose(t.customColorModePref, "dot");
        assertFalse(BitmapUtils.useIndexColor);
    }
}
