/*
 * Robolectric tests drive MainActivity's notes list the way a user would, then check what results.
 * Each test writes files under root() before start(), because the list is read when the activity
 * comes up. It then taps rows, menu items, drawer entries and dialog buttons, and checks the
 * visible rows, started intents, toasts, preferences and files on disk. The static helpers wrap
 * these actions, and most of them idle the main looper so that posted work, such as list reloads
 * and dialogs, has finished before the next assertion. rows() flattens the visible page into one
 * "|"-joined string, which most assertions compare against.
 */
package ru.mivevan.notepad;

import static ru.mivevan.notepad.TestFiles.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.mivevan.notepad.lite.R;

/** Issue 7: the notes list of MainActivity (jobs J5-J14, J26). */
@RunWith(RobolectricTestRunner.class)
public class NotesListTest {

    /**
     * Sets the modification time and returns the same file, so the call can wrap write(...) in one
     * expression; the sort tests use it to give files a fixed relative age.
     */
    static File dated(File f, long time) { f.setLastModified(time); return f; }

    /**
     * Runs the tasks queued on the main looper. Robolectric leaves posted main-thread work pending
     * until the looper is idled, so each helper that triggers UI work calls this before returning.
     */
    static void idle() { shadowOf(getMainLooper()).idle(); }

    /**
     * setup() takes the activity through create, start and resume; the extra idle lets the first
     * page of the list be filled before any test reads rows().
     */
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Unchecked cast: valid only while the notes section is shown. With TrashFragment or
     * RestoreFragment current, the cast throws and ends the test.
     */
    static ListFragment list(MainActivity a) { return (ListFragment) a.currentFragment; }

    /** Row names of the current page, joined by "|". */
    static String rows(MainActivity a) {
        // Asks the current fragment afresh on each call, so the result follows page changes made
        // by tap, menu, drawer or search.
        ListView lv = a.currentFragment.getCurrentListView();
        StringBuilder sb = new StringBuilder();
        // The separator goes only before the second and later names, so an empty page gives "" and
        // rows "sub","a" give "sub|a". The names are FileItem.name as the tests expect it: "a" for
        // a.txt, "x.locked" for x.locked and "sub > inner" for a search hit.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            sb.append(i == 0 ? "" : "|").append(((BackupListAdapter.FileItem) lv.getAdapter().getItem(i)).name);
        return sb.toString();
    }

    /**
     * Returns the index of the first row whose name is exactly equal. When no row matches, it
     * fails with the whole row string so the message shows what was listed.
     */
    static int row(MainActivity a, String name) {
        ListView lv = a.currentFragment.getCurrentListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((BackupListAdapter.FileItem) lv.getAdapter().getItem(i)).name.equals(name)) return i;
        throw new AssertionError("no row " + name + " in " + rows(a));
    }

    static void tap(MainActivity a, String name) {
        // Clicks with a null view and id 0, so this drives only list click handling that relies on
        // the position alone; the idle lets the resulting navigation or launch finish.
        a.currentFragment.getCurrentListView().performItemClick(null, row(a, name), 0);
        idle();
    }

    static void menu(MainActivity a, int id) {
        // Invokes the item through the activity's stored optionsMenu, so the menu must have been
        // created and hold an item with this id.
        a.optionsMenu.performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Returns the most recently shown dialog, so callers must open the dialog they mean right
     * before using this.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String title(AlertDialog d) {
        // Reads the text of the AlertDialog's title view; a dialog without a title would give null
        // here and fail the test.
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    static void ok(AlertDialog d) {
        // Clicks the positive button, then idles so the dialog's handler and any list reload it
        // starts have finished before the next assertion.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Goes through MenuBuilder.performItemAction, which invokes the item the way a tap on the
     * drawer entry does and reaches the navigation view's selection listener.
     */
    static void drawer(MainActivity a, MenuItem item) {
        ((MenuBuilder) a.navView.getMenu()).performItemAction(item, 0);
        idle();
    }

    /**
     * Loads a companion .ini as java.util.Properties, so values come back as strings ("true", not
     * a boolean) and absent keys as null; a missing file throws FileNotFoundException.
     */
    static Properties ini(File f) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
        return p;
    }

    // J5: folder row -> new page/tab, prev/next arrows (tabs hidden by default), hide tabs, Back = up
    @Test
    public void browseFolders() throws Exception {
        write(new File(root(), "sub/inner.txt"), "inner");
        write(new File(root(), "a.txt"), "a");
        ((App) RuntimeEnvironment.getApplication()).prefs.edit().putInt("List_ViewMode", 5888 | 0x800).commit(); // no icons: rows are recycled
        MainActivity a = start();
        // Folders are listed before files: "sub" precedes "a".
        assertEquals("sub|a", rows(a));
        tap(a, "sub");
        // Tapping a folder opens a second page. The pager moves to index 1, the new tab and the
        // title show the folder name, and CurrentDir stores the path relative to root, "/sub".
        assertEquals(1, list(a).viewPager.getCurrentItem());
        assertEquals("inner", rows(a));
        assertEquals("sub", a.tabLayout.getTabAt(1).getText().toString());
        assertEquals("sub", a.getTitle().toString());
        assertEquals("/sub", a.app.prefs.getString("CurrentDir", ""));

        // On the second of two pages only "previous" can be used; "next" stays disabled because no
        // later page exists yet.
        assertTrue(a.prevDirItem.isVisible() && a.prevDirItem.isEnabled() && !a.nextDirItem.isEnabled());
        menu(a, R.id.action_prev_dir);
        assertEquals("sub|a", rows(a));
        // the folder just left is tinted; a row recycled from it for another file is not
        ListView lv = a.currentFragment.getCurrentListView();
        // A null convertView builds a fresh row for the folder just left, which carries a
        // ColorDrawable tint.
        View tinted = lv.getAdapter().getView(row(a, "sub"), null, lv);
        assertTrue(tinted.getBackground() instanceof ColorDrawable);
        // Passing the tinted row back as convertView for file "a" checks that reuse clears the
        // tint. The view mode set before start() turns icons off so that rows are actually
        // recycled.
        assertFalse(lv.getAdapter().getView(row(a, "a"), tinted, lv).getBackground() instanceof ColorDrawable);
        // After going back, the second page still exists, so "next" returns to the folder's
        // contents.
        menu(a, R.id.action_next_dir);
        assertEquals("inner", rows(a));

        assertEquals(View.GONE, a.tabLayout.getVisibility());
        // Tabs start hidden; this action shows them, hides the prev arrow, and stores
        // hideTabs=false.
        menu(a, R.id.action_hide_tabs);
        assertEquals(View.VISIBLE, a.tabLayout.getVisibility());
        assertFalse(a.prevDirItem.isVisible());
        assertFalse(a.app.prefs.getBoolean("hideTabs", true));

        // Back on a later page moves to the previous page rather than leaving the activity, and
        // stores "/" as CurrentDir again.
        a.onBackPressed();
        idle();
        assertEquals(0, list(a).viewPager.getCurrentItem());
        assertEquals("sub|a", rows(a));
        assertEquals("/", a.app.prefs.getString("CurrentDir", "?"));
    }

    // J6: text note -> editor, image/video -> viewers, other -> ACTION_VIEW, .locked -> password first
    @Test
    public void openEntries() throws Exception {
        write(new File(root(), "a.txt"), "a");
        write(new File(root(), "p.jpg"), "jpg");
        write(new File(root(), "v.mp4"), "mp4");
        write(new File(root(), "d.pdf"), "pdf");
        write(new File(root(), "x.locked"), "zzz");
        MainActivity a = start();

        // getNextStartedActivity also removes the intent it returns from the queue, so each check
        // sees only the launch caused by the tap just before it.
        tap(a, "a");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("OpenNote", i.getAction());
        // A text note opens SecondActivity with action "OpenNote", and the file is recorded in
        // app.openedNote for the editor to use.
        assertEquals("a.txt", a.app.openedNote.getName());
        tap(a, "p.jpg");
        assertEquals(PhotoViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, "v.mp4");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), i.getComponent().getClassName());
        // The video viewer receives a content: URI, not a file: path.
        assertEquals("content", i.getData().getScheme());
        tap(a, "d.pdf");
        i = shadowOf(a).getNextStartedActivity();
        // A type with no viewer of its own falls back to ACTION_VIEW, with the MIME type taken
        // from the extension (.pdf gives application/pdf).
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());

        tap(a, "x.locked");
        // The queue was drained by the checks above, so null proves that tapping a .locked file
        // started nothing. The password dialog comes first.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(dialog().isShowing());
        assertEquals(a.getString(R.string.enter_password), title(dialog()));
    }

    // J7: the floating button opens an empty editor in the current folder; the saved note is listed
    @Test
    public void createNote() throws Exception {
        write(new File(root(), "sub/old.txt"), "old");
        // The controller is kept so MainActivity can be paused, stopped and later restarted around
        // the editor's lifetime.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity a = c.get();
        tap(a, "sub");
        // The floating button and action_add both produce a "NewNote" intent. The first one, i, is
        // reused below to start the editor.
        a.fab.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("NewNote", i.getAction());
        menu(a, R.id.action_add);
        assertEquals("NewNote", shadowOf(a).getNextStartedActivity().getAction());

        // MainActivity is taken to stopped before the editor runs, matching the lifecycle of a
        // real launch.
        c.pause().stop();
        ActivityController<SecondActivity> editor = Robolectric.buildActivity(SecondActivity.class, i).setup();
        idle();
        editor.get().noteFragment.et_note.setText("Fresh note\nbody");
        // Tearing the editor down is what saves the note. Its file name comes from the first line
        // of text, giving sub/Fresh note.txt.
        editor.pause().stop().destroy();
        // Restarting and resuming MainActivity makes the list reload, so the new file shows up
        // next to "old".
        c.restart().resume();
        idle();
        assertTrue(new File(root(), "sub/Fresh note.txt").exists());
        assertEquals("Fresh note|old", rows(a));
    }

    // J8: new folder from the menu and the FAB long-press; an empty name is refused with a toast
    @Test
    public void createFolder() throws Exception {
        write(new File(root(), "a.txt"), "a");
        MainActivity a = start();
        // clickMenuItem goes through the activity's onOptionsItemSelected, unlike menu(), which
        // invokes the item on optionsMenu directly.
        shadowOf(a).clickMenuItem(R.id.action_newFolder);
        idle();
        assertEquals(a.getString(R.string.new_folder), title(dialog()));
        // Confirming with the name field left empty creates nothing, shows
        // unable_to_create_folder, and leaves the list as "a".
        ok(dialog());
        assertEquals(a.getString(R.string.unable_to_create_folder), ShadowToast.getTextOfLatestToast());
        assertEquals("a", rows(a));

        a.fab.performLongClick();
        idle();
        // Long-pressing the floating button opens the same new-folder dialog. find from TestFiles
        // locates the EditText in the dialog's view tree so a name can be typed.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Ideas");
        ok(dialog());
        assertTrue(new File(root(), "Ideas").isDirectory());
        // The new folder is listed at once and, being a folder, before "a".
        assertEquals("Ideas|a", rows(a));
    }

    // J9: a picked picture is copied into the current folder; an app-private file is refused
    @Test
    public void importFromGallery() throws Exception {
        write(new File(root(), "a.txt"), "a");
        MainActivity a = start();
        // The picture lies in the external cache dir, outside the app's private files dir, so it
        // is accepted.
        File pic = write(new File(a.getExternalCacheDir(), "pic.png"), "png");
        shadowOf(a).clickMenuItem(R.id.action_insertFromGallery);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult hands the pick result straight to the activity, as if the gallery had
        // returned this file: URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        idle();
        // The copy keeps the source file name, pic.png, and its exact bytes.
        assertEquals("png", new String(java.nio.file.Files.readAllBytes(new File(root(), "pic.png").toPath())));
        assertEquals(String.format(a.getString(R.string.file_received), "pic.png"), ShadowToast.getTextOfLatestToast());

        // Same flow with a file from getFilesDir: nothing is copied, and the operation_failed
        // toast is shown.
        File secret = write(new File(a.getFilesDir(), "secret.png"), "s");
        shadowOf(a).clickMenuItem(R.id.action_insertFromGallery);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(secret)));
        idle();
        assertFalse(new File(root(), "secret.png").exists());
        assertEquals(a.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
    }

    // J10: sort by date re-sorts the page and is kept in the List_* prefs
    @Test
    public void sortByDate() throws Exception {
        // a.txt gets the larger timestamp, so it is newer than b.txt. By name the order is
        // "dir|a|b".
        dated(write(new File(root(), "a.txt"), "a"), 1500000000000L);
        dated(write(new File(root(), "b.txt"), "b"), 1000000000000L);
        new File(root(), "dir").mkdirs();
        MainActivity a = start();
        assertEquals("dir|a|b", rows(a));
        shadowOf(a).clickMenuItem(R.id.action_sortMode);
        idle();
        // On the root page the sort dialog has no own-sort check box; that option exists only for
        // sub-folders (see the next test).
        assertNull(list(a).listSettings.ownSortBox);
        // Sort by time plus folders below gives "b|a|dir": the older b comes first, and dir drops
        // to the end.
        list(a).listSettings.sortByTimeButton.performClick();
        list(a).listSettings.foldersBelowBox.performClick();
        ok(dialog());
        assertFalse(dialog().isShowing());
        assertEquals("b|a|dir", rows(a));
        // All three choices are stored under List_* keys: by date true, by title false, folders
        // below true.
        assertTrue(a.app.prefs.getBoolean("List_SortByDate", false));
        assertFalse(a.app.prefs.getBoolean("List_SortByTitle", true));
        assertTrue(a.app.prefs.getBoolean("List_SortFoldersBelow", false));
    }

    // J10: a folder's own sort mode goes to its companion .ini, not the prefs; switching it off
    // removes the keys, and the common choice made afterwards is saved again
    @Test
    public void ownSortModeOfFolder() throws Exception {
        // The same two timestamps are used inside sub and at root, so the folder's own order and
        // the common order can be told apart.
        dated(write(new File(root(), "sub/a.txt"), "a"), 1500000000000L);
        dated(write(new File(root(), "sub/b.txt"), "b"), 1000000000000L);
        dated(write(new File(root(), "y.txt"), "y"), 1500000000000L);
        dated(write(new File(root(), "z.txt"), "z"), 1000000000000L);
        MainActivity a = start();
        tap(a, "sub");
        shadowOf(a).clickMenuItem(R.id.action_sortMode);
        idle();
        // Own sort mode is ticked before choosing by time, so the choice goes to sub.ini next to
        // the folder and List_SortByDate stays absent from the prefs.
        list(a).listSettings.ownSortBox.performClick();
        list(a).listSettings.sortByTimeButton.performClick();
        ok(dialog());
        assertEquals("b|a", rows(a));
        Properties p = ini(new File(root(), "sub.ini"));
        assertEquals("true", p.getProperty("OwnSortMode"));
        assertEquals("true", p.getProperty("SortByDate"));
        assertFalse(a.app.prefs.contains("List_SortByDate"));
        // The root page keeps the common name order, "sub|y|z", so the own mode affects only sub.
        menu(a, R.id.action_prev_dir);
        assertEquals("sub|y|z", rows(a));

        menu(a, R.id.action_next_dir);
        shadowOf(a).clickMenuItem(R.id.action_sortMode);
        idle();
        // Unticking own sort mode removes OwnSortMode from sub.ini, and sub falls back to the
        // common name order "a|b".
        list(a).listSettings.ownSortBox.performClick();
        ok(dialog());
        assertEquals("a|b", rows(a));
        assertNull(ini(new File(root(), "sub.ini")).getProperty("OwnSortMode"));

        menu(a, R.id.action_prev_dir);
        shadowOf(a).clickMenuItem(R.id.action_sortMode);
        idle();
        // A date choice made at root now goes to the prefs and applies there: "sub|z|y", with the
        // folder still first because folders-below was not set.
        list(a).listSettings.sortByTimeButton.performClick();
        ok(dialog());
        assertEquals("sub|z|y", rows(a));
        assertTrue(a.app.prefs.getBoolean("List_SortByDate", false));
    }

    // J11: preview lines, date without size, hidden files off; saved in List_ViewMode
    @Test
    public void viewMode() throws Exception {
        File note = write(new File(root(), "note.txt"), "Title line\nsecond\nthird\nfourth");
        write(new File(root(), ".hidden.txt"), "h");
        // A key must be set before encryptString builds the encrypted file name. The content is
        // plain text, so reading it as an encrypted note fails.
        FileCrypto.initKey("pw");
        write(new File(root(), FileCrypto.encryptString("bad.txt") + ".locked"), "not encrypted"); // unreadable
        MainActivity a = start();
        // By default hidden files are shown and .txt is dropped from the names. The encrypted name
        // is listed as "bad" while the key is set.
        assertEquals(".hidden|bad|note", rows(a));
        shadowOf(a).clickMenuItem(R.id.action_listViewMode);
        idle();
        // Picks the second option of the mode radio group, then toggles the size and hidden-files
        // boxes.
        find(dialog().getWindow().getDecorView(), RadioGroup.class).getChildAt(1).performClick();
        list(a).viewModeDialog.showSizeBox.performClick();
        list(a).viewModeDialog.showHiddenBox.performClick();
        ok(dialog());
        // The stored mode must equal exactly this combination; the next assertion shows ".hidden"
        // is gone.
        assertEquals(0x1000 | 0x100 | 1, a.app.prefs.getInt("List_ViewMode", 0));
        assertEquals("bad|note", rows(a));
        ListView lv = a.currentFragment.getCurrentListView();
        // The row for "bad" is built while the key is still set; the keys are cleared only after
        // it exists.
        View bad = lv.getAdapter().getView(0, null, lv);
        FileCrypto.clearKeys();
        assertTrue(((TextView) bad.findViewById(android.R.id.text1)).getText().toString().endsWith("Error reading file"));
        View r = lv.getAdapter().getView(1, null, lv);
        // Row text is the name, then the first three lines of content; "fourth" is left out.
        assertEquals("note\nTitle line\nsecond\nthird", ((TextView) r.findViewById(android.R.id.text1)).getText().toString());
        // The info field holds only the formatted modification date, with no size.
        assertEquals(BackupListAdapter.dateFormat.format(note.lastModified()),
                ((TextView) r.findViewById(R.id.textInfo)).getText().toString());
    }

    // J12: select all checks every row but the .locked one
    @Test
    public void selectAll() throws Exception {
        write(new File(root(), "a.txt"), "a");
        write(new File(root(), "x.locked"), "zzz");
        new File(root(), "dir").mkdirs();
        MainActivity a = start();
        menu(a, R.id.action_selectAll);
        ListView lv = a.currentFragment.getCurrentListView();
        // Three entries are listed (dir, a, x.locked) but two are checked, so "select all" skips
        // the .locked entry while still selecting folders.
        assertEquals(2, lv.getCheckedItemCount());
        assertFalse(lv.isItemChecked(row(a, "x.locked")));
    }

    // J13: search across sub-folders by content, with the name-only, case, regexp and immediate
    // toggles; a bad regexp shows the error; closing the search shows the whole list again
    @Test
    public void search() throws Exception {
        write(new File(root(), "sub/inner.txt"), "inner Secret");
        write(new File(root(), "a.txt"), "a");
        MainActivity a = start();
        // Expanding the action view opens the search field. setQuery with submit=true runs the
        // search at once.
        a.searchItem.expandActionView();
        idle();
        a.searchView.setQuery("secret", true);
        idle();
        // The search looks inside sub-folders and matches content regardless of case, so "secret"
        // finds "inner Secret". A hit is named with its folder, "sub > inner".
        assertEquals("sub > inner", rows(a));
        // Name-only is a toggle: the first call matches names only, so nothing is found; the
        // second call restores the content match.
        menu(a, R.id.action_search_fileName_only);
        assertEquals("", rows(a));
        menu(a, R.id.action_search_fileName_only);
        assertEquals("sub > inner", rows(a));
        // With case-sensitive matching on, "secret" no longer matches "Secret".
        menu(a, R.id.action_search_caseSensitive);
        assertEquals("", rows(a));

        menu(a, R.id.action_search_useRegExp);
        // With regexps on, the invalid pattern "[" gives the search_regexp_error toast, and "S.cr"
        // then matches "Secret".
        a.searchView.setQuery("[", true);
        idle();
        assertEquals(a.getString(R.string.search_regexp_error), ShadowToast.getTextOfLatestToast());
        a.searchView.setQuery("S.cr", true);
        idle();
        assertEquals("sub > inner", rows(a));

        // This toggles immediate search off, so a query that is typed but not submitted leaves the
        // old result; only submit=true runs "zzz".
        menu(a, R.id.action_search_immediate);
        a.searchView.setQuery("zzz", false);
        idle();
        assertEquals("sub > inner", rows(a));
        a.searchView.setQuery("zzz", true);
        idle();
        assertEquals("", rows(a));
        // Each toggle is stored under its search_* pref, with immediate now false.
        assertTrue(a.app.prefs.getBoolean("search_caseSensitive", false));
        assertTrue(a.app.prefs.getBoolean("search_useRegexp", false));
        assertFalse(a.app.prefs.getBoolean("search_immediate", true));

        // collapseActionView returns true when the search was expanded; closing it brings back the
        // full root list "sub|a".
        assertTrue(a.searchItem.collapseActionView());
        idle();
        assertEquals("sub|a", rows(a));
    }

    // J14: the drawer label entry limits the list to notes with the label; Back clears it
    @Test
    public void labelFilter() throws Exception {
        // .notepad.ini at root declares the label "work", and inner.txt.ini assigns it to that
        // note. loadSettings rereads them so the label is known before the activity builds its
        // drawer.
        write(new File(root(), ".notepad.ini"), "l0=work\n");
        write(new File(root(), "sub/inner.txt"), "inner");
        write(new File(root(), "sub/inner.txt.ini"), "l0=work\n");
        write(new File(root(), "a.txt"), "a");
        ((App) RuntimeEnvironment.getApplication()).loadSettings();
        MainActivity a = start();
        Menu m = a.navView.getMenu();
        MenuItem label = null;
        // Label entries all carry the id R.id.grp_labels, so the wanted one is picked by its
        // title.
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getItemId() == R.id.grp_labels && "work".contentEquals(m.getItem(i).getTitle()))
                label = m.getItem(i);
        // If no entry titled "work" exists, label stays null and this call fails the test.
        drawer(a, label);
        assertEquals("work", a.currentFragment.getCurrentLabel());
        // The filter spans sub-folders and keeps only labelled notes: a.txt has no label, so only
        // "sub > inner" remains.
        assertEquals("sub > inner", rows(a));
        assertTrue(label.isChecked());
        // Back clears the label first, rather than leaving the activity, and checks the Notes
        // entry again.
        a.onBackPressed();
        idle();
        assertEquals("", a.currentFragment.getCurrentLabel());
        assertEquals("sub|a", rows(a));
        assertTrue(m.findItem(R.id.action_notes).isChecked());
    }

    // J26: drawer Trash / Backup & restore / Notes switch the section; Back returns to the notes
    @Test
    public void switchSections() throws Exception {
        write(new File(root(), "a.txt"), "a");
        MainActivity a = start();
        Menu m = a.navView.getMenu();
        // Each drawer entry replaces the current fragment and sets the matching title.
        drawer(a, m.findItem(R.id.action_trash));
        assertTrue(a.currentFragment instanceof TrashFragment);
        assertEquals(a.getString(R.string.trash), a.getTitle().toString());
        drawer(a, m.findItem(R.id.action_restore));
        assertTrue(a.currentFragment instanceof RestoreFragment);
        assertEquals(a.getString(R.string.backup_and_restore), a.getTitle().toString());
        // Returning to Notes shows the note list again.
        drawer(a, m.findItem(R.id.action_notes));
        assertTrue(a.currentFragment instanceof ListFragment);
        assertEquals("a", rows(a));
        drawer(a, m.findItem(R.id.action_trash));
        // Back from Trash returns to the notes list and checks Notes in the drawer, instead of
        // closing the activity.
        a.onBackPressed();
        idle();
        assertTrue(a.currentFragment instanceof ListFragment);
        assertTrue(m.findItem(R.id.action_notes).isChecked());
    }
}
