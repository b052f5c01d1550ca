/*
 * Robolectric tests that start the app from scratch: the shared App instance is given a settings
 * file and saved preferences before its onCreate runs again, MainActivity is built from a launcher
 * intent, and a drawer item is fired through the navigation menu. Each test reaches state through
 * the App returned by RuntimeEnvironment and writes fixtures under its dbRoot and prefs before
 * triggering the code under test. restoreLocale runs after every test because onCreate changes the
 * process default locale, and it rebuilds BackupListAdapter's static date format so later tests
 * format dates under the restored locale.
 */
package ru.mivevan.notepad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.mivevan.notepad.lite.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Captured when the test instance is created, before the test body runs, so it holds the
     * locale in effect before onCreate replaces it.
     */
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
        // Rebuilt only after setDefault, because getDateTimeInstance picks up the default locale
        // at the moment it is called.
        BackupListAdapter.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * Creates or overwrites the file with UTF-8 bytes; unlike TestFiles.write it does not create
     * the parent, so the directory must already exist.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** J1: onCreate (run again at the next process start) reads .notepad.ini and the saved prefs. */
    @Test
    public void appOnCreateSetsUpRootsSettingsThemeLocaleFontsChannel() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The notes root is a folder called Notepad under the app-specific external files dir, and
        // the trash folder sits beside it there.
        assertEquals(new File(app.getExternalFilesDir(null), "Notepad").getPath(), app.dbRoot.getPath());
        assertTrue(new File(app.getExternalFilesDir(null), "trash").isDirectory());
        assertTrue(app.trashFolder.exists());
        assertEquals("NotepadBackups", app.backupRoot.getName());
        assertTrue(app.backupRoot.isDirectory());

        // Written before onCreate runs again, so the label under key l0 and the stored password
        // are read back from this ini file.
        write(new File(app.dbRoot.getPath(), ".notepad.ini"), "l0=work\nEncrypedPassword=abc\n");
        app.prefs.edit().putString("AppThemeKey2", "teal_red").putString("locale", "fr")
                .putString("listTypeFace", "Serif").putFloat("listFontSizeRatio", 1.0f).commit();
        // A stray file in the cache dir lets the test check that onCreate empties that directory.
        File cached = new File(app.getCacheDir(), "old.tmp");
        write(cached, "x");
        app.onCreate();

        assertTrue(app.labels.contains("work"));
        assertEquals("abc", app.encryptedPassword);
        assertEquals(320, ThemeHelper.themes.size());
        assertEquals(R.style.Teal_Red, ThemeHelper.themeResId);
        assertEquals(Locale.FRENCH, app.getResources().getConfiguration().locale);
        assertEquals(18f, App.listFontSize, 0.001f);
        assertEquals(Typeface.SERIF, App.listTypeface);
        assertFalse(cached.exists());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel must exist after onCreate; a null from getNotificationChannel would make the
        // chained getImportance throw.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                nm.getNotificationChannel("com.example.Notepad.NotificationChannelId").getImportance());
    }

    @Test
    public void startsMainActivityAndFindsANotePlacedInTheNotesRootInTheList() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // A note placed directly in dbRoot is the only entry, so it should become the first row of
        // the main list.
        write(new File(app.dbRoot.getPath(), "Hello.txt"), "Shopping list\nmilk\n");
        app.prefs.edit().putInt("List_ViewMode", 0x1701).commit(); // one preview line
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through create, start and resume; the idle afterwards runs
        // whatever the activity posted to the main looper before the rows are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.tabs));
        assertNotNull(activity.fab);
        assertEquals(activity.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
        ListView list = activity.currentFragment.getCurrentListView();
        assertTrue(activity.currentFragment instanceof ListFragment);
        // Row 0 is the only note, so its text1 holds the file name and the preview taken from the
        // file's first line.
        TextView name = list.getChildAt(0).findViewById(android.R.id.text1);
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Hello"));
        assertTrue(name.getText().toString().contains("Shopping list"));
        // Each row is expected to carry an icon drawable, not just text.
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable());
    }

    /** The drawer's items reach onNavigationItemSelected through nav_view's listener. */
    @Test
    public void drawerSettingsItemOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navView.getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Settings are shown by SecondActivity, picked out by the ShowSettings action rather than
        // a dedicated activity class.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ShowSettings", started.getAction());
    }
}
