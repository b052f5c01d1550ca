/*
 * Robolectric tests that drive MainActivity's navigation drawer as a user would and then check the
 * drawer's groups, the file list, toasts and the ".notepad.ini" file in the test root. Each test
 * calls start() first, which sets up the activity and drains the main looper; every other helper
 * reads the activity field that start() sets. Dialog input goes through enter() and ok(), which
 * type into the latest dialog and press its positive button. follow() turns the activity's queued
 * intents into SecondActivity instances, so editors and the bookmark, label and query screens can
 * be checked. tearDown puts back the static state these tests change.
 */
package ru.mivevan.notepad;

import static ru.mivevan.notepad.TestFiles.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.mivevan.notepad.lite.R;

/** Drawer jobs J27-J34: lock, settings/about/exit, recent files, bookmarks, labels, saved queries. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Set by start(); nav(), names(), pos() and string() all read it, so they only work after
     * start().
     */
    MainActivity activity;

    @After
    public void tearDown() {
        // These are static fields, so a value changed here would outlive the test instance.
        // Clearing the keys undoes the password that the lock test creates, and the other two are
        // set back to 3 and true.
        FileCrypto.clearKeys();
        MainActivity.recentCount = 3;
        App.displayLabels = true;
    }

    /**
     * Reads the root's settings file straight from disk with java Properties, so the assertions
     * see what the app actually wrote (b<i>, bt<i>, l<i>, q<i>, qt<i>), not its in-memory state.
     */
    static Properties ini() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(root(), ".notepad.ini"))) {
            p.load(in);
        }
        return p;
    }

    /**
     * Runs every task queued on the main looper. Dialogs, toasts and list refreshes posted by the
     * app exist only after this call.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume. The returned controller
        // lets a test pause() and resume() after changing prefs or data and before it checks the
        // drawer again.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        activity = c.get();
        idle();
        return c;
    }

    /** Starts the activity the app asked for (the oldest started intent not yet followed). */
    SecondActivity follow(android.app.Activity from) {
        // Each call takes the oldest queued intent off the queue. This is why recentFiles can
        // empty the queue by calling it until it returns null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
        // The new activity is built with the very intent the app started, so it sees the same
        // action and extras.
        SecondActivity a = Robolectric.buildActivity(SecondActivity.class, next).setup().get();
        idle();
        return a;
    }

    static ActionMode select(ListView lv, int... rows) {
        // Clears earlier checks first, so a selection never adds to the one from a previous call.
        lv.clearChoices();
        for (int row : rows)
            lv.setItemChecked(row, true);
        // Reads the private action mode that checking rows starts on the ListView, because
        // ListView has no public getter for it.
        return ReflectionHelpers.getField(lv, "mChoiceActionMode");
    }

    static void act(ActionMode mode, int id) {
        // Runs the action-mode menu item as a tap would; the idle lets the app's dialogs and list
        // changes appear.
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        // Bookmark rows are shown by their path and any other item by its string form. Every row
        // ends in '|', so two rows give "a|b|" and an empty list gives "".
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            sb.append(lv.getAdapter().getItem(i) instanceof Bookmark
                    ? ((Bookmark) lv.getAdapter().getItem(i)).path : lv.getAdapter().getItem(i)).append('|');
        return sb.toString();
    }

    Menu nav() {
        return activity.navView.getMenu();
    }

    /** Picks a drawer entry as a tap does. */
    void tap(MenuItem item) {
        ((androidx.appcompat.view.menu.MenuBuilder) nav()).performItemAction(item, 0);
        // Idles so that whatever the tapped item's handler posted exists before the caller
        // asserts.
        idle();
    }

    void tap(int id) {
        tap(nav().findItem(id));
    }

    /** The drawer entry of this group with this title. */
    MenuItem entry(int group, String title) {
        for (int i = 0; i < nav().size(); i++) {
            MenuItem m = nav().getItem(i);
            // Only items whose id equals their group id count as entries, so other items in the
            // same group are skipped. Visibility is not checked.
            if (m.getGroupId() == group && m.getItemId() == group && m.getTitle().toString().equals(title))
                return m;
        }
        // The message lists the group's current titles, so a failure shows what was there instead.
        throw new AssertionError(title + " not in " + entries(group));
    }

    /**
     * Gives titles in menu order, e.g. "c|b|" for the recent group. It gives "" when the group has
     * no entries or the group is missing.
     */
    String entries(int group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nav().size(); i++) {
            MenuItem m = nav().getItem(i);
            if (m.getGroupId() == group && m.getItemId() == group)
                sb.append(m.getTitle()).append('|');
        }
        return sb.toString();
    }

    String names() {
        // The tests expect base names without the extension here, e.g. "plain|secret|" for
        // plain.txt and secret.txt.
        ListView lv = activity.currentFragment.getCurrentListView();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            sb.append(((BackupListAdapter.FileItem) lv.getAdapter().getItem(i)).name).append('|');
        return sb.toString();
    }

    static AlertDialog dialog() {
        // The cast assumes the latest dialog is an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void enter(String text) {
        // Types into the EditText that find locates in the dialog's view tree, then confirms with
        // the positive button.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        ok();
    }

    static String toast() {
        // Only the most recent toast is seen, so each check must follow the action that shows it.
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return activity.getString(id);
    }

    int pos(String name) {
        // Finds a row's index by its shown name so tests can call performItemClick. It fails with
        // the current list when the name is missing.
        ListView lv = activity.currentFragment.getCurrentListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((BackupListAdapter.FileItem) lv.getAdapter().getItem(i)).name.equals(name))
                return i;
        throw new AssertionError(name + " not in " + names());
    }

    // J27: with a password, Lock hides the .locked entries (list, bookmarks); Unlock asks the password
    @Test
    public void lockHidesLockedEntriesAndUnlockAsksThePassword() throws Exception {
        write("secret.txt", "hidden");
        write("plain.txt", "plain");
        ((App) RuntimeEnvironment.getApplication()).prefs.edit().putInt("List_ViewMode", 0x0700).commit();
        ActivityController<MainActivity> c = start();
        // With no password yet, neither lock item is visible.
        assertFalse(nav().findItem(R.id.action_lock).isVisible() || nav().findItem(R.id.action_lock_open).isVisible());
        new CreatePasswordCallback(activity, activity.app, null).onTextEntered("1234"); // as Settings > createKey
        idle();
        // The second "1234" answers the dialog that the password callback opens.
        enter("1234");
        FileCrypto.encryptTree(activity, activity.app.dbRoot.findFile("secret.txt"), false);
        // Bookmarks every locked entry, so the test can later show that locking removes the
        // bookmark from the drawer.
        for (storage.FileEntry f : activity.app.dbRoot.listFiles())
            if (App.isLocked(f))
                BookmarksFragment.addBookmark(activity, activity.app, f);
        // Pause and resume so the drawer is checked again with the new bookmark; it is listed by
        // its base name "secret".
        c.pause().resume();
        assertEquals("secret|", entries(R.id.grp_bookmarks));
        assertTrue(nav().findItem(R.id.action_lock).isVisible());

        tap(R.id.action_lock);
        assertTrue(FileCrypto.isLocked());
        assertEquals("plain|", names());
        assertEquals("", entries(R.id.grp_bookmarks));
        assertTrue(nav().findItem(R.id.action_lock_open).isVisible());
        assertFalse(nav().findItem(R.id.action_lock).isVisible());

        tap(R.id.action_lock_open);
        // A wrong password only shows a toast and leaves the app locked.
        enter("1111");
        assertEquals(string(R.string.invalid_password), toast());
        assertTrue(FileCrypto.isLocked());
        // With this pref (spelled as it stands) off, the unlock dialog asks for a text password
        // instead of a number.
        activity.app.prefs.edit().putBoolean("numericPasword", false).commit();
        tap(R.id.action_lock_open);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                find(dialog().getWindow().getDecorView(), EditText.class).getInputType());
        enter("1234");
        assertFalse(FileCrypto.isLocked());
        assertEquals("plain|secret|", names());
        assertEquals("secret|", entries(R.id.grp_bookmarks));
        assertTrue(nav().findItem(R.id.action_lock).isVisible());
    }

    // J28 (Settings: StartTest): About opens SecondActivity's about screen, Exit finishes; both
    // optional items follow their prefs
    @Test
    public void aboutAndExit() {
        ActivityController<MainActivity> c = start();
        tap(R.id.action_about);
        SecondActivity about = follow(activity);
        assertEquals(string(R.string.action_about), about.getTitle());
        // The video item is visible before its pref is turned off.
        assertTrue(nav().findItem(R.id.action_video_instructions).isVisible());
        activity.app.prefs.edit().putBoolean("display_menu_exit", false).putBoolean("display_menu_video", false).commit();
        c.pause().resume();
        assertFalse(nav().findItem(R.id.action_exit).isVisible());
        assertFalse(nav().findItem(R.id.action_video_instructions).isVisible());
        // The exit item is hidden but is still in the menu, so performItemAction can still run it.
        tap(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }

    // J29: opened notes are listed (recent_count of them), open from the drawer, clear one or all
    @Test
    public void recentFiles() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        write("c.txt", "c");
        ((App) RuntimeEnvironment.getApplication()).prefs.edit().putString("recent_count", "2").commit();
        ActivityController<MainActivity> c = start();
        for (String name : new String[]{"a", "b", "c"})
            activity.currentFragment.getCurrentListView().performItemClick(null, pos(name), 0);
        c.pause().resume();
        assertEquals("c|b|", entries(R.id.grp_recent));
        // Tapping the group header shows the entries.
        tap(R.id.recent);
        assertTrue(entry(R.id.grp_recent, "b").isVisible());
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the three editors opened above
        tap(entry(R.id.grp_recent, "b"));
        assertEquals("b", follow(activity).noteFragment.et_note.getText().toString());
        // The last opened note moves to r0, stored as its path relative to the root.
        assertEquals("/b.txt", activity.app.prefs.getString("r0", ""));

        c.pause().resume();
        // An entry's action view removes that entry; with one entry left, key r1 is gone.
        entry(R.id.grp_recent, "c").getActionView().performClick();
        assertEquals("b|", entries(R.id.grp_recent));
        assertFalse(activity.app.prefs.contains("r1"));
        // The header's action view clears the whole group.
        nav().findItem(R.id.recent).getActionView().performClick();
        assertEquals("", entries(R.id.grp_recent));
        assertFalse(activity.app.prefs.contains("r0"));
    }

    // J30: the drawer (folder picker), the list (current folder) and the editor (open note) add b<i>
    @Test
    public void bookmarkFolderAndNote() throws Exception {
        write("a.txt", "a");
        write("sub/d.txt", "d");
        start();
        tap(R.id.bookmarks);
        tap(R.id.addBookmark);
        AlertDialog picker = dialog();
        picker.getListView().performItemClick(null, 0, 0); // "sub"
        // The neutral button picks the highlighted folder; the stored path is relative to the root
        // ("/sub").
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(string(R.string.bookmarked), toast());
        assertEquals("sub|", entries(R.id.grp_bookmarks));
        assertEquals("/sub", ini().getProperty("b0"));

        // The list's menu bookmarks the folder being shown. At the root this is "/", which the
        // drawer shows as app_title.
        shadowOf(activity).clickMenuItem(R.id.action_addBookmark);
        assertEquals("sub|" + string(R.string.app_title) + "|", entries(R.id.grp_bookmarks));
        assertEquals("/", ini().getProperty("b1"));
        shadowOf(activity).clickMenuItem(R.id.action_addBookmark);
        assertEquals(string(R.string.bookmark_already_exists), toast());

        // The editor, started with the "OpenNote" action, opens app.openedNote, so the field is
        // set before the activity is built.
        activity.app.openedNote = activity.app.dbRoot.findFile("a.txt");
        SecondActivity editor = Robolectric.buildActivity(SecondActivity.class, new Intent("OpenNote")).setup().get();
        shadowOf(editor).clickMenuItem(R.id.addBookmark);
        assertEquals("/a.txt", ini().getProperty("b2"));
    }

    // J31: a folder bookmark shows the list at that folder, a note bookmark opens the editor
    @Test
    public void openBookmarks() throws Exception {
        write("a.txt", "note a");
        write("sub/d.txt", "d");
        // bt1 gives the note bookmark its own drawer title, "Note A".
        write(".notepad.ini", "b0=/sub\nb1=/a.txt\nbt1=Note A\n");
        ((App) RuntimeEnvironment.getApplication()).loadSettings();
        start();
        tap(entry(R.id.grp_bookmarks, "sub"));
        assertEquals("d|", names());
        // A folder bookmark also sets the activity title to the folder's name.
        assertEquals("sub", activity.getTitle().toString());
        tap(entry(R.id.grp_bookmarks, "Note A"));
        assertEquals("note a", follow(activity).noteFragment.et_note.getText().toString());
    }

    // J32: the header's edit button opens BookmarksFragment: move up/down, rename title, delete
    @Test
    public void manageBookmarks() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        write("sub/d.txt", "d");
        write(".notepad.ini", "b0=/a.txt\nb1=/sub\nb2=/b.txt\n");
        ((App) RuntimeEnvironment.getApplication()).loadSettings();
        start();
        nav().findItem(R.id.bookmarks).getActionView().performClick();
        SecondActivity editor = follow(activity);
        assertEquals(string(R.string.bookmarks), editor.getTitle());
        ListView lv = ((BookmarksFragment) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_bookmarks)).listView;

        ActionMode mode = select(lv, 1);
        // Row 1 (/sub) moves up to row 0. The same mode is reused, so the selection follows the
        // moved row through the two moves down, ending at row 2.
        act(mode, R.id.action_moveLineUp);
        assertEquals("/sub|/a.txt|/b.txt|", rows(lv));
        act(mode, R.id.action_moveLineDown);
        act(mode, R.id.action_moveLineDown);
        assertEquals("/a.txt|/b.txt|/sub|", rows(lv));
        act(mode, R.id.renameTitle);
        enter("Folder");
        // The title is stored under the bookmark's new index: bt2 goes with b2.
        assertEquals("Folder", ini().getProperty("bt2"));
        assertEquals("/sub", ini().getProperty("b2"));

        // Deletes rows 0 and 1 together after confirming. The kept bookmark is renumbered to b0.
        act(select(lv, 0, 1), R.id.delItem);
        ok();
        assertEquals("/sub|", rows(lv));
        Properties ini = ini();
        assertEquals("/sub", ini.getProperty("b0"));
        assertEquals("", ini.getProperty("b1"));
    }

    // J33: add a label (an existing one is refused), delete in LabelsFragment; shown while display_labels is on
    @Test
    public void labels() throws Exception {
        ActivityController<MainActivity> c = start();
        tap(R.id.labels);
        tap(R.id.addLabel);
        enter("work");
        tap(R.id.addLabel);
        enter("home");
        // Labels are listed and stored sorted: "home" becomes l0 even though it was added second.
        assertEquals("home|work|", entries(R.id.grp_labels));
        assertEquals("home", ini().getProperty("l0"));
        tap(R.id.addLabel);
        enter("work");
        assertEquals(string(R.string.label_already_exists), toast());

        nav().findItem(R.id.labels).getActionView().performClick();
        SecondActivity editor = follow(activity);
        ListView lv = ((LabelsFragment) editor.getSupportFragmentManager().findFragmentByTag("LabelsFragment")).listView;
        assertEquals("home|work|", rows(lv));
        // Deleting the first label shifts "work" to l0 and removes l1.
        act(select(lv, 0), R.id.delete);
        ok();
        assertEquals("work|", rows(lv));
        assertEquals("work", ini().getProperty("l0"));
        assertFalse(ini().containsKey("l1"));

        c.pause().resume();
        assertEquals("work|", entries(R.id.grp_labels));
        activity.app.prefs.edit().putBoolean("display_labels", false).commit();
        c.pause().resume();
        // With display_labels off, the labels header is gone from the menu, not just hidden.
        assertNull(nav().findItem(R.id.labels));
    }

    // J34: add a query, run it from the drawer (fills the list search), edit/rename/move/delete in QueriesFragment
    @Test
    public void savedQueries() throws Exception {
        write("milk.txt", "buy milk");
        write("other.txt", "nothing");
        start();
        tap(R.id.queries);
        tap(R.id.addQuery);
        enter("milk");
        assertEquals("milk", ini().getProperty("q0"));
        // Running a query opens the list's search view, fills in its text and filters the list to
        // "milk".
        tap(entry(R.id.grp_queries, "milk"));
        assertTrue(activity.searchItem.isActionViewExpanded());
        assertEquals("milk", activity.searchView.getQuery().toString());
        assertEquals("milk|", names());

        activity.searchItem.collapseActionView();
        tap(R.id.action_restore);
        // After tapping action_restore, running the same query gives the same search text and
        // list.
        tap(entry(R.id.grp_queries, "milk"));
        assertTrue(activity.searchItem.isActionViewExpanded());
        assertEquals("milk", activity.searchView.getQuery().toString());
        assertEquals("milk|", names());
        activity.searchItem.collapseActionView();
        tap(R.id.addQuery);
        enter("bread");
        nav().findItem(R.id.queries).getActionView().performClick();
        SecondActivity editor = follow(activity);
        ListView lv = ((QueriesFragment) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_queries)).listView;
        // Unlike labels, queries keep the order they were added.
        assertEquals("milk|bread|", rows(lv));
        lv.performItemClick(null, 0, 0);
        idle();
        // Clicking a row edits that query's text, so "milk" becomes "butter" while staying at row
        // 0.
        enter("butter");
        ActionMode mode = select(lv, 0);
        // Moving it down makes "butter" q1, and its title is stored as qt1.
        act(mode, R.id.action_moveLineDown);
        act(mode, R.id.renameTitle);
        enter("Dairy");
        Properties ini = ini();
        assertEquals("bread", ini.getProperty("q0"));
        assertEquals("butter", ini.getProperty("q1"));
        assertEquals("Dairy", ini.getProperty("qt1"));
        // Deleting "bread" renumbers "butter" to q0.
        act(select(lv, 0), R.id.delItem);
        ok();
        assertEquals("butter|", rows(lv));
        assertEquals("butter", ini().getProperty("q0"));
    }
}
