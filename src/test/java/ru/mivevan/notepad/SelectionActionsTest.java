/*
 * Exercises the notes list's multi-selection action mode under Robolectric. Each test writes notes
 * and their .ini companions into the notes root with the shared TestFiles helpers, then calls
 * start to launch MainActivity. It checks rows and fires one menu item through pick, answers the
 * dialog that opens, and inspects the files on disk, the preferences, the started intents or the
 * clipboard. The helpers run the main looper by hand with idle, find views in the latest dialog by
 * walking its decor view, and poll for worker threads that run behind the wait dialog. Tests that
 * need encryption call createPassword first, and tearDown resets the static crypto keys and hint
 * flag.
 */
package ru.mivevan.notepad;

import static ru.mivevan.notepad.TestFiles.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.listeners.ShortcutHelper;
import app.listeners.TriStateCheckBox;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

/** Actions of the notes list's action mode (menu fragment_list_context_menu), J15-J25. */
@RunWith(RobolectricTestRunner.class)
public class SelectionActionsTest {
    /**
     * Set by start, so every test must call start before pick, createPassword or any helper that
     * reads activity.
     */
    MainActivity activity;
    /**
     * The fragment MainActivity shows after startup, cast to ListFragment; pick and the colour
     * test read its current ListView.
     */
    ListFragment list;

    @After
    public void tearDown() {
        // FileCrypto keys and PropertiesDialog.showHiddenFilesHint are static and outlive the
        // activity, so they are reset here to keep one test's password or hint flag from changing
        // the next test.
        FileCrypto.clearKeys();
        PropertiesDialog.showHiddenFilesHint = true;
    }

    /**
     * Drains the stream into memory with util.FileUtils.copy, closes it after copying and decodes
     * the bytes as UTF-8; this also serves decrypting streams from FileCrypto.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        util.FileUtils.copy(in, out);
        in.close();
        return out.toString("UTF-8");
    }

    static String read(File f) throws Exception {
        return read(new FileInputStream(f));
    }

    /**
     * Parses a companion or settings file as java.util.Properties so assertions can look up keys
     * such as color, l0 or b0; an absent key yields null.
     */
    static Properties props(File f) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    void start() {
        // setup() drives the activity through create, start and resume; idle then runs work it
        // posted during startup before currentFragment is read and cast.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = (ListFragment) activity.currentFragment;
    }

    static void idle() {
        // Robolectric runs posted main-thread work only when the looper is idled, so every helper
        // that clicks calls this to let dialogs open and callbacks run.
        shadowOf(getMainLooper()).idle();
    }

    /** Checks the rows shown under these names and picks the action mode's menu item. */
    void pick(int itemId, String... names) {
        // Rows are matched by FileItem.name, the shown name without extension, so a.txt is picked
        // as a; every matching row is checked.
        ListView lv = list.getCurrentListView();
        for (String name : names)
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (((BackupListAdapter.FileItem) lv.getAdapter().getItem(i)).name.equals(name))
                    lv.setItemChecked(i, true);
        // Checking rows starts the list's modal choice mode, whose ActionMode sits in the
        // ListView's private mChoiceActionMode field; the assertNotNull fails when no row matched.
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        assertNotNull(mode);
        // Dispatches the menu item as if tapped, and idle lets the action's dialog or started
        // intent appear.
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static AlertDialog dialog() {
        // ShadowDialog tracks the most recently shown dialog; the cast expects every action here
        // to open an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int which) {
        // which is one of the DialogInterface BUTTON_ constants; idle runs whatever the click
        // posts, such as a follow-up dialog or a worker start.
        dialog().getButton(which).performClick();
        idle();
    }

    /** The views of this type in the latest dialog, in layout order. */
    static <T extends View> ArrayList<T> all(Class<T> type) {
        // The walk is depth-first with each parent before its children, so index 0 is the first
        // match in layout order, which inDialog relies on.
        ArrayList<T> found = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), type, found);
        return found;
    }

    static <T extends View> void collect(View v, Class<T> type, ArrayList<T> found) {
        // A ViewGroup that matches the type is added and still searched, so nested matches are
        // kept too.
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    static <T extends View> T inDialog(Class<T> type) {
        // Throws IndexOutOfBoundsException when the latest dialog holds no view of the type.
        return all(type).get(0);
    }

    /** Answers a text input dialog. */
    static void enter(String text) {
        // Fills the first EditText of the dialog and confirms with the positive button.
        inDialog(EditText.class).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits until the worker thread started behind the wait dialog has posted its result. */
    static void waitForWorker() throws InterruptedException {
        // Polls every 20 ms for up to 1500 rounds, about 30 s, idling each time so the worker's
        // posted result can dismiss the wait dialog and clear DialogUtils.progressDialog; the
        // final assertNull fails the test on timeout.
        for (int i = 0; i < 1500 && DialogUtils.progressDialog != null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(DialogUtils.progressDialog);
    }

    /** Sets a password as Settings > createKey does: the password entered twice. */
    void createPassword() {
        // The callback receives the first entry directly and then opens a confirmation input
        // dialog, answered by enter; the assertion checks that FileCrypto then holds a key.
        new CreatePasswordCallback(activity, activity.app, null).onTextEntered("1234");
        idle();
        enter("1234");
        assertFalse(FileCrypto.isLocked());
    }

    @Test
    public void propertiesShowCountsAndApplyEdits() throws Exception {
        write("a.txt", "hello big world\nline two");
        start();
        pick(R.id.action_info, "a");
        // Concatenates the text of every TextView in the dialog so label and value pairs can be
        // matched as substrings: the note has 2 lines and 5 words, its size is 24 bytes, and the
        // expected 23 characters are those 24 bytes minus the one newline.
        StringBuilder sb = new StringBuilder();
        for (TextView view : all(TextView.class))
            sb.append(view.getText()).append('\n');
        String s = sb.toString();
        assertTrue(s, s.contains(root().getPath()));
        assertTrue(s, s.contains(activity.getString(R.string.number_of_lines) + "2"));
        assertTrue(s, s.contains(activity.getString(R.string.number_of_words) + "5"));
        assertTrue(s, s.contains(activity.getString(R.string.number_of_chars) + "23"));
        assertTrue(s, s.contains(activity.getString(R.string.size) + "24"));
        assertTrue(s, s.contains(activity.getString(R.string.last_modified)));

        // The first EditText holds the name without extension; changing it to b keeps the .txt
        // extension and the content.
        inDialog(EditText.class).setText("b");
        // the hidden box puts a dot before the name
        inDialog(TriStateCheckBox.class).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root(), "a.txt").exists());
        assertEquals("hello big world\nline two", read(new File(root(), ".b.txt")));
    }

    @Test
    public void renameFollowsReferences() throws Exception {
        // Each place that stores the note's path is seeded: a companion .ini, a b0 entry in
        // .notepad.ini, a widget preference and a pinned shortcut, and the rename must rewrite all
        // of them.
        write("a.txt", "A");
        write("a.txt.ini", "color=2\n");
        write(".notepad.ini", "b0=/a.txt\nbt0=A\n");
        start();
        App app = activity.app;
        // Reads .notepad.ini into app.settings so b0 is in memory before the rename.
        app.loadSettings();
        app.prefs.edit().putString("WIDGET_NOTE_7", "/a.txt").commit();
        ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
        // Makes the shadow ShortcutManager report pin support so addPinnedShortcut pins a
        // shortcut, whose content URI and short label the rename must later update.
        shadowOf(sm).setIsRequestPinShortcutSupported(true);
        ShortcutHelper.addPinnedShortcut(activity, FileEntry.fromFile(new File(root(), "a.txt")));

        pick(R.id.action_rename, "a");
        // The rename dialog is prefilled with the name without extension.
        assertEquals("a", inDialog(EditText.class).getText().toString());
        enter("z");
        assertFalse(new File(root(), "a.txt").exists());
        assertEquals("A", read(new File(root(), "z.txt")));
        // The companion is renamed along with the note, so z.txt.ini keeps color=2.
        assertEquals("2", props(new File(root(), "z.txt.ini")).getProperty("color"));
        // The widget preference, the in-memory settings and .notepad.ini on disk must all hold the
        // new path /z.txt.
        assertEquals("/z.txt", app.prefs.getString("WIDGET_NOTE_7", ""));
        assertEquals("/z.txt", app.settings.getProperty("b0"));
        assertEquals("/z.txt", props(new File(root(), ".notepad.ini")).getProperty("b0"));
        ShortcutInfo shortcut = sm.getPinnedShortcuts().get(0);
        assertEquals(Uri.parse("content://ru.someuser.notepad.lite.provider/z.txt"), shortcut.getIntent().getData());
        assertEquals("z", shortcut.getShortLabel().toString());
    }

    @Test
    public void renameRefusesEmptyAndTakenNames() throws Exception {
        write("a.txt", "A");
        write("b.txt", "B");
        start();
        pick(R.id.action_rename, "a");
        // An empty name and the name b, already taken by b.txt, must both leave both files
        // untouched.
        enter("");
        pick(R.id.action_rename, "a");
        enter("b");
        assertEquals("A", read(new File(root(), "a.txt")));
        assertEquals("B", read(new File(root(), "b.txt")));
        // Counting only names without a leading dot skips .notepad.ini and other hidden files, so
        // exactly a.txt and b.txt must remain.
        assertEquals(2, root().list((d, n) -> !n.startsWith(".")).length);
    }

    @Test
    public void shareOffersProviderUris() throws Exception {
        write("a.txt", "A");
        write("b.txt", "B");
        start();
        pick(R.id.action_share, "a", "b");
        // The activity starts a chooser wrapping the real ACTION_SEND_MULTIPLE intent, whose
        // stream URIs come from the app's content provider, a before b.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/plain", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://ru.someuser.notepad.lite.provider/a.txt"), uris.get(0));
        assertEquals(Uri.parse("content://ru.someuser.notepad.lite.provider/b.txt"), uris.get(1));
    }

    @Test
    public void copyTextToClipboard() throws Exception {
        write("a.txt", "some text\nsecond");
        start();
        pick(R.id.action_copy_to_clipboard, "a");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The whole note text, newline included, lands on the clipboard.
        assertEquals("some text\nsecond", cm.getText().toString());
    }

    @Test
    public void deleteMovesToTrashOrDeletes() throws Exception {
        write("a.txt", "A");
        write("a.txt.ini", "color=1\n");
        write("b.txt", "B");
        write("b.txt.ini", "color=2\n");
        start();
        // The trash folder is an App field; the cast to FileEntry gives its filesystem path.
        File trash = new File(((FileEntry) activity.app.trashFolder).getPath());
        // With default preferences the delete runs on a worker behind the wait dialog and moves
        // the note and its .ini into the trash.
        pick(R.id.action_delete, "a");
        waitForWorker();
        assertFalse(new File(root(), "a.txt").exists());
        assertFalse(new File(root(), "a.txt.ini").exists());
        String[] names = trash.list();
        // Sorting puts the note before its companion because the companion's name is the note's
        // name plus .ini.
        java.util.Arrays.sort(names);
        // The trashed name inserts _DEL_ and ten digits before the extension, and the companion
        // keeps that name plus .ini.
        assertTrue(names[0], names[0].matches("a_DEL_\\d{10}\\.txt"));
        assertEquals(names[0] + ".ini", names[1]);
        assertEquals("A", read(new File(trash, names[0])));

        // With AutoDeleteFilesFromTrash set to 0 the action asks for confirmation and deletes
        // outright, so the trash still holds only the two files from the first delete.
        activity.app.prefs.edit().putString("AutoDeleteFilesFromTrash", "0").commit();
        pick(R.id.action_delete, "b");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root(), "b.txt").exists());
        assertFalse(new File(root(), "b.txt.ini").exists());
        assertEquals(2, trash.list().length);
    }

    @Test
    public void colourIsStoredAndCleared() throws Exception {
        write("a.txt", "A");
        start();
        pick(R.id.action_changeColor, "a");
        // The colour grid's children are swatches in index order; clicking child 3 writes color=3
        // into a newly created a.txt.ini, and the list item shows index 3 without a refresh.
        inDialog(GridLayout.class).getChildAt(3).performClick();
        idle();
        assertEquals("3", props(new File(root(), "a.txt.ini")).getProperty("color"));
        ListView lv = list.getCurrentListView();
        assertEquals(3, ((BackupListAdapter.FileItem) lv.getAdapter().getItem(0)).getColorIndex());

        // The neutral button removes the color key from the companion rather than writing a
        // default.
        pick(R.id.action_changeColor, "a");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(props(new File(root(), "a.txt.ini")).getProperty("color"));
    }

    @Test
    public void labelsWrittenPerNote() throws Exception {
        write("a.txt", "A");
        write("a.txt.ini", "l0=Home\n");
        write("b.txt", "B");
        // .notepad.ini defines the labels Home and Work; a.txt already has Home and b.txt has
        // none.
        write(".notepad.ini", "l0=Home\nl1=Work\n");
        start();
        activity.app.loadSettings();
        pick(R.id.action_changeLabels, "a", "b");
        // There is one TriStateCheckBox per defined label, in definition order: Home, held by a
        // but not b, shows -1, and Work, held by neither, shows 0.
        ArrayList<TriStateCheckBox> boxes = all(TriStateCheckBox.class);
        assertEquals(2, boxes.size());
        assertEquals(-1, boxes.get(0).getState());
        assertEquals(0, boxes.get(1).getState());
        // Clicking Work gives it to both notes while Home stays as it was; labels are written as
        // l0, l1 in order, so Work becomes l0 for b.
        boxes.get(1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Properties a = props(new File(root(), "a.txt.ini"));
        assertEquals("Home", a.getProperty("l0"));
        assertEquals("Work", a.getProperty("l1"));
        Properties b = props(new File(root(), "b.txt.ini"));
        assertEquals("Work", b.getProperty("l0"));
        assertNull(b.getProperty("l1"));
    }

    /** Opens the folder row of this name in the directory picker and presses its select button. */
    static void pickFolder(String name) {
        // Rows match by FileItem.name as in pick, which for a locked folder is its decoded name,
        // as the copy test picks sec; the view argument is null and the position doubles as id.
        ListView lv = inDialog(ListView.class);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((BackupListAdapter.FileItem) lv.getAdapter().getItem(i)).name.equals(name))
                lv.performItemClick(null, i, i);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void moveToFolderWithCompanion() throws Exception {
        write("a.txt", "A");
        write("a.txt.ini", "color=4\n");
        new File(root(), "dir").mkdirs();
        start();
        pick(R.id.action_moveTo, "a");
        // Moving runs on a worker, and the companion .ini follows the note into dir.
        pickFolder("dir");
        waitForWorker();
        assertFalse(new File(root(), "a.txt").exists());
        assertFalse(new File(root(), "a.txt.ini").exists());
        assertEquals("A", read(new File(root(), "dir/a.txt")));
        assertEquals("4", props(new File(root(), "dir/a.txt.ini")).getProperty("color"));
    }

    @Test
    public void copyToLockedFolderEncrypts() throws Exception {
        write("a.txt", "secret A");
        write("a.txt.ini", "color=4\n");
        start();
        createPassword();
        // A folder named with the encrypted form of sec plus .locked is a locked folder; it is
        // made after createPassword so encryptString has a key to use.
        File sec = new File(root(), FileCrypto.encryptString("sec") + ".locked");
        sec.mkdirs();
        // The folder was created outside the app, so the page is refreshed for it to appear as a
        // row.
        list.refreshCurrentPage();
        idle();
        pick(R.id.action_copy_to, "a");
        pickFolder("sec");
        waitForWorker();
        // Copying leaves the source note and its companion in place.
        assertEquals("secret A", read(new File(root(), "a.txt")));
        assertTrue(new File(root(), "a.txt.ini").exists());
        // The locked folder gets exactly two files: the encrypted note and its .ini, which is
        // named after the encrypted note name.
        assertEquals(2, sec.list().length);
        File copy = null;
        for (File f : sec.listFiles())
            if (!f.getName().endsWith(".ini"))
                copy = f;
        // The stored name decodes back to a.txt, and the bytes differ from the plain text, yet
        // openDecryptingInput restores them.
        assertEquals("a.txt", FileCrypto.decodeName(copy.getName(), false));
        assertNotEquals("secret A", read(copy));
        assertEquals("secret A", read(FileCrypto.openDecryptingInput(activity, FileEntry.fromFile(copy))));
        assertEquals("4", props(new File(sec, copy.getName() + ".ini")).getProperty("color"));
    }

    @Test
    public void openWithViewsProviderUri() throws Exception {
        write("a.txt", "A");
        start();
        pick(R.id.action_open_with, "a");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("content://ru.someuser.notepad.lite.provider/a.txt"), intent.getData());
        assertEquals("text/plain", intent.getType());
        // The viewing app runs outside this one, so it needs the read grant on the provider URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void encryptAndDecryptFolderWithChildren() throws Exception {
        write("sec/n.txt", "inner text");
        write("sec/n.txt.ini", "color=5\n");
        start();
        createPassword();
        // The item on a plain folder asks for confirmation and encrypts it and its children; the
        // same item on the now locked folder, still listed as sec, decrypts it back.
        pick(R.id.action_encrypted, "sec");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForWorker();
        // After encryption the root holds one .locked directory whose name decodes to sec; inside
        // it the note is a .locked file, and its companion is named after the encrypted file name
        // plus .ini.
        File[] dirs = root().listFiles((d, n) -> n.endsWith(".locked"));
        assertEquals(1, dirs.length);
        assertEquals("sec", FileCrypto.decodeName(dirs[0].getName(), true));
        File child = dirs[0].listFiles((d, n) -> n.endsWith(".locked"))[0];
        assertEquals("5", props(new File(dirs[0], child.getName() + ".ini")).getProperty("color"));
        assertEquals("n.txt", FileCrypto.decodeName(child.getName(), false));
        assertNotEquals("inner text", read(child));

        pick(R.id.action_encrypted, "sec");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForWorker();
        // Decryption restores the plain folder and file names as well as the content and the
        // companion's colour.
        assertEquals("inner text", read(new File(root(), "sec/n.txt")));
        assertEquals("5", props(new File(root(), "sec/n.txt.ini")).getProperty("color"));
    }
}
