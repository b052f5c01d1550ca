/*
 * Robolectric tests drive the note editor screens (SecondActivity and SingleTaskActivity with
 * their NoteFragment) through intents, toolbar and edit-bar menu clicks, dialog buttons and touch
 * events. They check the results in the editor text, the files under the storage root,
 * preferences, toasts, notifications and shortcuts. Helpers write fixture files straight into the
 * directory behind App.dbRoot, hand the note to a screen through App.openedNote before launching
 * it, and advance the main looper by two seconds after each action so posted and delayed work
 * runs. Search flags, crypto keys, recent symbols and table alignment are static and shared
 * between tests, so resetStatics restores them after each test.
 */
package ru.mivevan.notepad;

import static ru.mivevan.notepad.TestFiles.*;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.Layout;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.chip.Chip;

import io.noties.markwon.core.spans.StrongEmphasisSpan;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import app.listeners.TriStateCheckBox;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

/** Note editor jobs J35-J47: SecondActivity / SingleTaskActivity with NoteFragment. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @After
    public void resetStatics() {
        // These statics are changed by the search toggles, key setup, symbol picking and table
        // dialog in the tests below; resetting them stops one test's choices from changing the
        // next test's results.
        App.searchCaseSensitive = false;
        App.searchUseRegexp = false;
        App.searchImmediate = true;
        FileCrypto.clearKeys();
        // Empties the recent-symbols list that insertsDateAndSymbols fills, so the symbol grid's
        // first cell is not a leftover from another test.
        InsertSymbolDialog.recentSymbols[0] = new String[0];
        // Index 0 undoes the alignment picked in markdownDialogs, which the table dialog would
        // otherwise remember.
        DialogUtils.tableAlignment = 0;
    }

    private static App app() { return (App) RuntimeEnvironment.getApplication(); }

    /**
     * A plain java.io.File for the same directory, so tests can write and read raw bytes directly
     * instead of going through FileEntry.
     */
    private static File root() { return new File(app().dbRoot.getPath()); }

    private static FileEntry note(String name, byte[] bytes) throws Exception {
        // Writes the fixture first; the lookup below can only return an entry for a file that
        // already exists on disk.
        Files.write(new File(root(), name).toPath(), bytes);
        return app().dbRoot.findFile(name);
    }

    private static FileEntry note(String name, String text) throws Exception {
        // Text fixtures are stored as UTF-8; the charset test calls the byte overload to store
        // another encoding.
        return note(name, text.getBytes(UTF_8));
    }

    private static String read(String name) throws Exception {
        // Always decodes as UTF-8, so a file saved in any other encoding reads back as different
        // characters.
        return new String(Files.readAllBytes(new File(root(), name).toPath()), UTF_8);
    }

    /**
     * The main looper is paused in these tests; idleFor moves its clock two seconds forward and
     * runs every task due in that time, including delayed posts.
     */
    private static void idle() { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() runs the activity through create, start, resume and visible before the looper is
        // advanced.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    private static SecondActivity open(String action, FileEntry f) {
        // The launch intent carries only the action; the note to show is taken from
        // App.openedNote, so it must be set before the start.
        app().openedNote = f;
        return start(SecondActivity.class, new Intent(action));
    }

    /**
     * Also called with SingleTaskActivity instances, so the cast requires that screen to be a
     * SecondActivity as well.
     */
    private static NoteFragment nf(Activity a) { return ((SecondActivity) a).noteFragment; }

    private static String text(Activity a) { return nf(a).et_note.getText().toString(); }

    /** A click on an item of the activity's options menu (the toolbar). */
    private static void menu(Activity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item with this id is in the current menu,
        // so assertTrue fails the test on a missing or unhandled item.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** A click on an item of the edit toolbar. */
    private static void edit(Activity a, int id) {
        // The edit bar is a separate ActionMenuView, so formatting actions are not found in the
        // main toolbar menu.
        ActionMenuView bar = a.findViewById(R.id.toolbarEdit2);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static void toEdit(Activity a) {
        // Save toggles modes: in view mode it enters edit mode, and in edit mode it saves and goes
        // back to view mode, so this helper only works while a note is being viewed.
        menu(a, R.id.action_save);
        assertTrue(nf(a).isEditMode);
    }

    /**
     * ShadowDialog returns the most recently shown dialog; the cast only holds when that is an
     * androidx AlertDialog.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(int button) {
        // Buttons are looked up on the newest dialog, so this must follow the action that opened
        // it.
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Searches the whole decor view, which also reaches custom content views set on the dialog.
     */
    private static <T extends View> T inDialog(Class<T> c) { return find(dialog().getWindow().getDecorView(), c); }

    /** Clicks the row of a list dialog whose text (or file name) matches. */
    private static void pickRow(String label) {
        // Rows are either BackupListAdapter.FileItem entries, which are matched by file name, or
        // other objects, which are matched by toString.
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            String s = item instanceof BackupListAdapter.FileItem
                    ? ((BackupListAdapter.FileItem) item).file.getName() : item.toString();
            if (s.equals(label)) {
                // performItemClick calls the list's item click listener, the same path as a user
                // tap on that row.
                shadowOf(lv).performItemClick(i);
                idle();
                return;
            }
        }
        // Failing loudly here points to a missing row instead of to a later, less clear assertion.
        throw new AssertionError("no row " + label);
    }

    private static void select(Activity a, String text, int start, int end) {
        // setText replaces the whole content and its selection, so the selection must be set after
        // it.
        nf(a).et_note.setText(text);
        nf(a).et_note.setSelection(start, end);
    }

    // J35
    @Test
    public void opensNoteFromEveryLaunch() throws Exception {
        FileEntry f = note("Hello.txt", "line one\nline two");
        SecondActivity a = open("OpenNote", f);
        assertEquals("line one\nline two", text(a));
        assertEquals("Hello", nf(a).et_title.getText().toString());
        assertFalse(nf(a).isEditMode);
        // 17 is the length of "line one\nline two" (8 + 1 + 8), so the cursor is placed at the end
        // of the note.
        assertEquals(17, nf(a).et_note.getSelectionStart());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // This action string, as it stands, opens the note read-only: the flag is set and the key
        // listener is removed, so typing does nothing.
        SecondActivity r = open("OpenNoteReadOnle", f);
        assertTrue(nf(r).IsOnlyView);
        assertNull(nf(r).et_note.getKeyListener());

        Intent uri = new Intent("OpenNoteUri", NotepadContentProvider.buildUri(app(), f));
        assertEquals("line one\nline two", text(start(SingleTaskActivity.class, uri)));
        // Swapping the name inside the provider URI yields a URI for a file that does not exist,
        // which makes the screen finish with a toast.
        Uri missing = Uri.parse(uri.getDataString().replace("Hello", "Missing"));
        assertTrue(start(SingleTaskActivity.class, new Intent("OpenNoteUri", missing)).isFinishing());
        assertEquals(app().getString(R.string.file_does_not_exists), ShadowToast.getTextOfLatestToast());

        // The widget id in the intent is mapped to a note path through the preference keyed by
        // that id, here 7.
        app().prefs.edit().putString("WIDGET_NOTE_7", "/Hello.txt").apply();
        Intent widget = new Intent("WidgetOpenNote").putExtra("appWidgetID", 7);
        assertEquals("line one\nline two", text(start(SingleTaskActivity.class, widget)));

        // An explicit intent with no action opens an empty editor instead of finishing the screen.
        SingleTaskActivity bare = start(SingleTaskActivity.class, new Intent()); // explicit, no action
        assertFalse(bare.isFinishing());
        assertEquals("", text(bare));
    }

    // A note, widget or share delivered again to the running single-task screen replaces what it shows
    @Test
    public void singleTaskScreenTakesNewLaunches() throws Exception {
        Intent first = new Intent("OpenNoteUri", NotepadContentProvider.buildUri(app(), note("A.txt", "a")));
        ActivityController<SingleTaskActivity> c = Robolectric.buildActivity(SingleTaskActivity.class, first).setup();
        idle();
        toEdit(c.get());
        nf(c.get()).et_note.setText("a typed");
        // The screen is paused, its state saved and stopped before the new intent arrives, the
        // state a backgrounded single-task screen is in when it is launched again.
        c.pause().saveInstanceState(new android.os.Bundle()).stop();
        c.newIntent(new Intent("OpenNoteUri", NotepadContentProvider.buildUri(app(), note("B.txt", "b"))));
        c.restart().resume();
        idle();
        // The text typed into A is in A.txt by the time B is shown, so switching notes does not
        // lose the edit.
        assertEquals("a typed", read("A.txt"));
        assertEquals("b", text(c.get()));
        assertNotNull(((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));

        // No preference maps widget 9 to a note, so the widget configuration fragment is shown
        // instead of a note.
        c.newIntent(new Intent("WidgetOpenNote").putExtra("appWidgetID", 9));
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("WidgetConfigFragment"));
        // A shared plain-text intent brings up ReceiveFragment, and the note-only info item is
        // gone from the toolbar.
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
        idle();
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("ReceiveFragment"));
        assertNull(((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_info));
        // A missing note delivered to the running screen finishes it, the same way as on a first
        // launch.
        c.newIntent(new Intent("OpenNoteUri", Uri.parse(first.getDataString().replace("A.txt", "Missing.txt"))));
        assertTrue(c.get().isFinishing());
        assertEquals(app().getString(R.string.file_does_not_exists), ShadowToast.getTextOfLatestToast());
    }

    // J35: Markdown view with a clickable link to another note
    @Test
    public void rendersMarkdownWithClickableFileLink() throws Exception {
        note("Other.txt", "other");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is written so the image loader has a bitmap it can decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        note("pic.png", png.toByteArray());
        // One note covers a heading, a link to another note, bold text and an inline HTML colour
        // span.
        FileEntry f = note("Doc.md", "# Head\n\n[other](file://Other.txt) **bold** <span style=\"color:#FF0000\">red</span>");
        SecondActivity a = open("OpenNote", f);
        Editable t = nf(a).et_note.getText();
        assertTrue(t.toString(), t.toString().contains("other bold red"));
        assertFalse(t.toString().contains("**"));
        assertEquals(1, t.getSpans(0, t.length(), StrongEmphasisSpan.class).length);
        // 0xFFFF0000 is #FF0000 with full alpha, the colour from the span's style attribute.
        assertEquals(0xFFFF0000, t.getSpans(0, t.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        int off = t.toString().indexOf("other");
        URLSpan link = t.getSpans(off, off, URLSpan.class)[0];
        assertEquals("file://Other.txt", link.getURL());
        TextView v = nf(a).et_note;
        Layout l = v.getLayout();
        int line = l.getLineForOffset(off);
        // Turns the link's first character offset into view coordinates: horizontal position plus
        // left padding, and the middle of its line plus top padding.
        float x = l.getPrimaryHorizontal(off) + v.getTotalPaddingLeft();
        float y = (l.getLineTop(line) + l.getLineBottom(line)) / 2f + v.getTotalPaddingTop();
        // The link's movement method handles ACTION_UP at that point as a click on the span under
        // it.
        assertTrue(v.getMovementMethod().onTouchEvent(v, t, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0)));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("OpenNote", next.getAction());
        // Following a file link starts the editor with the OpenNote action and puts the linked
        // entry into App.openedNote.
        assertEquals("Other.txt", app().openedNote.getName());

        t = nf(open("OpenNote", note("Pic.md", "![](file:///pic.png)"))).et_note.getText();
        AsyncDrawable image = t.getSpans(0, t.length(), AsyncDrawableSpan.class)[0].getDrawable();
        // The image loads in the background; the loop polls up to 100 times every 50 ms (about
        // five seconds), running the looper in between, until a result arrives.
        for (int i = 0; i < 100 && !image.hasResult(); i++) { Thread.sleep(50); idle(); }
        assertTrue(image.getResult() instanceof android.graphics.drawable.BitmapDrawable);
    }

    // J36
    @Test
    public void newNoteIsNamedSavedAndRenamed() throws Exception {
        // An existing file with the title the new note will get forces a numbered name.
        note("Shopping list.txt", "older");
        ActivityController<SecondActivity> c = Robolectric.buildActivity(SecondActivity.class, new Intent("NewNote")).setup();
        idle();
        SecondActivity a = c.get();
        assertTrue(nf(a).isEditMode);
        nf(a).et_note.setText("Shopping list\nmilk");
        // Until a title is typed, the title follows the first line of the note.
        assertEquals("Shopping list", nf(a).et_title.getText().toString());
        menu(a, R.id.action_save);
        assertFalse(nf(a).isEditMode);
        // "Shopping list.txt" is taken, so the new note is saved under " - 1", and the older file
        // keeps its content.
        assertEquals("Shopping list\nmilk", read("Shopping list - 1.txt"));
        assertEquals("older", read("Shopping list.txt"));

        toEdit(a);
        nf(a).et_title.setText("Groceries");
        nf(a).et_note.append("\neggs");
        // Pausing saves the changed note; the title change renames the file, so the old name is
        // gone and the new one holds the full text.
        c.pause();
        assertFalse(new File(root(), "Shopping list - 1.txt").exists());
        assertEquals("Shopping list\nmilk\neggs", read("Groceries.txt"));
    }

    // J36: a .locked note is written encrypted
    @Test
    public void savesLockedNoteEncrypted() throws Exception {
        FileCrypto.initKey("pw");
        // A locked note's file name is its encrypted title plus ".locked", and its content is
        // encrypted with the same key.
        String name = FileCrypto.encryptString("Secret.txt") + ".locked";
        note(name, FileCrypto.aesProcess("hidden".getBytes(UTF_8), true));
        SecondActivity a = open("OpenNote", app().dbRoot.findFile(name));
        assertEquals("hidden", text(a));
        // The title is shown decrypted and without the extension.
        assertEquals("Secret", nf(a).et_title.getText().toString());
        toEdit(a);
        nf(a).et_note.append(" text");
        menu(a, R.id.action_save);
        byte[] stored = Files.readAllBytes(new File(root(), name).toPath());
        // The saved bytes are encrypted again, so they only read as the new text after decryption
        // with the key.
        assertEquals("hidden text", new String(FileCrypto.aesProcess(stored, false), UTF_8));
    }

    // J36: double tap in view mode switches to edit mode
    @Test
    public void doubleTapEntersEditMode() throws Exception {
        SecondActivity a = open("OpenNote", note("T.txt", "tap me"));
        EditText e = nf(a).et_note;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Two quick taps: down and up at 0 and 50 ms, then at 150 and 200 ms, all at the same
        // point.
        int[] times = {0, 50, 150, 200};
        for (int i = 0; i < 4; i++)
            e.dispatchTouchEvent(MotionEvent.obtain(0, times[i], actions[i], 5, 5, 0));
        // The switch is not made while the events are dispatched; it only happens once the looper
        // runs.
        assertFalse(nf(a).isEditMode);
        idle();
        assertTrue(nf(a).isEditMode);
        assertNotNull(nf(a).et_note.getKeyListener());
    }

    // J36 error paths: an empty new note makes no file; file actions need a saved file
    @Test
    public void unsavedNoteRefusesFileActions() throws Exception {
        ActivityController<SecondActivity> c = Robolectric.buildActivity(SecondActivity.class, new Intent("NewNote")).setup();
        idle();
        String refusal = app().getString(R.string.file_is_not_created);
        for (int id : new int[] {R.id.action_notify, R.id.action_change_charset, R.id.action_addShortcut, R.id.action_info}) {
            // Resetting before each action means the check sees only the toast from that action.
            ShadowToast.reset();
            menu(c.get(), id);
            assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        }
        c.pause();
        // Names starting with "." are ignored, so hidden files do not count; an empty new note
        // leaves no file after pause.
        assertEquals(0, root().list((d, n) -> !n.startsWith(".")).length);
    }

    // J37
    @Test
    public void undoRedoAndRevert() throws Exception {
        SecondActivity a = open("OpenNote", note("U.txt", "abc"));
        toEdit(a);
        // Undo starts disabled because nothing has been changed since the note was opened.
        assertFalse(nf(a).undoItem.isEnabled());
        nf(a).et_note.append("def");
        edit(a, R.id.action_undo);
        assertEquals("abc", text(a));
        edit(a, R.id.action_redo);
        assertEquals("abcdef", text(a));
        // Undo-all asks for confirmation; accepting it restores the opened text and clears
        // needSave, since the text again matches the file.
        edit(a, R.id.action_undo_all);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("abc", text(a));
        assertFalse(nf(a).needSave);
    }

    // J38: paste, move lines, checkbox, bullet, numbers
    @Test
    public void lineHelpers() throws Exception {
        SecondActivity a = open("OpenNote", note("H.txt", "one\ntwo"));
        toEdit(a);
        EditText e = nf(a).et_note;
        // Offset 5 is inside "two", since "one\n" takes offsets 0 to 3.
        e.setSelection(5);
        edit(a, R.id.action_moveLineUp);
        assertEquals("two\none", text(a));
        edit(a, R.id.action_moveLineDown);
        assertEquals("one\ntwo", text(a));
        e.setSelection(0);
        edit(a, R.id.action_check);
        assertEquals("☐ one\ntwo", text(a));
        // "☐ one" is five characters, so offset 5 is still on the first line, and the second check
        // turns the empty box into a ticked one.
        e.setSelection(5);
        edit(a, R.id.action_check);
        assertEquals("☑ one\ntwo", text(a));
        e.setSelection(e.length());
        edit(a, R.id.action_bullet);
        assertEquals("☑ one\n- two", text(a));
        e.setSelection(e.length());
        // Numbering puts "1. " before the line's existing bullet instead of replacing it.
        edit(a, R.id.action_numbers);
        assertEquals("☑ one\n1. - two", text(a));

        edit(a, R.id.action_paste);
        assertEquals(a.getString(R.string.clipboard_text_empty), ShadowToast.getTextOfLatestToast());
        // A newline typed after a checkbox line starts the next line with an empty checkbox once
        // the looper runs.
        e.setText("☐ a");
        e.getText().append('\n');
        idle();
        assertEquals("☐ a\n☐ ", text(a));
        e.setText("☑ one\n1. - two");
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "XY"));
        e.setSelection(0);
        edit(a, R.id.action_paste);
        // Paste inserts the clipboard text at the cursor, here offset 0.
        assertEquals("XY☑ one\n1. - two", text(a));
    }

    // J38: date/time and special characters
    @Test
    public void insertsDateAndSymbols() throws Exception {
        SecondActivity a = open("OpenNote", note("D.txt", ""));
        toEdit(a);
        // DateFormat style 2 is DateFormat.MEDIUM, the same style the "2" preference selects.
        String medium = DateFormat.getDateInstance(2).format(new Date());
        app().prefs.edit().putString("dateFormat", "2").apply();
        edit(a, R.id.action_insertDateTime);
        assertEquals(medium, text(a));

        // With "show_choice", the insert shows a list of formats, and the picked row is inserted.
        app().prefs.edit().putString("dateFormat", "show_choice").apply();
        nf(a).et_note.setText("");
        edit(a, R.id.action_insertDateTime);
        pickRow(medium);
        assertEquals(medium, text(a));

        nf(a).et_note.setText("");
        edit(a, R.id.action_insertSpecialChar);
        // Picking grid cell 2 inserts its symbol and records it in the recent-symbols preference.
        shadowOf(inDialog(GridView.class)).performItemClick(2);
        assertEquals("✓", text(a));
        assertEquals("✓", app().prefs.getString("InsertSymbolDialog-recent", ""));
        edit(a, R.id.action_insertSpecialChar);
        // On the next opening the recently used symbol is the grid's first cell.
        assertEquals("✓", inDialog(GridView.class).getAdapter().getItem(0));
    }

    // J39: switch to Markdown, markup, save as .md and back
    @Test
    public void markdownMarkup() throws Exception {
        SecondActivity a = open("OpenNote", note("M.txt", "w"));
        toEdit(a);
        // Markdown mode changes the note's extension to .md and adds the formatting items to the
        // edit bar.
        menu(a, R.id.action_markdown);
        assertEquals(".md", nf(a).fileExtension);
        ActionMenuView bar = a.findViewById(R.id.toolbarEdit2);
        assertNotNull(bar.getMenu().findItem(R.id.action_bold));
        int[] wraps = {R.id.action_bold, R.id.action_italic, R.id.action_strikethrough, R.id.action_underline,
                R.id.action_subscript, R.id.action_superscript};
        String[] wrapped = {"**w**", "*w*", "~~w~~", "<u>w</u>", "<sub>w</sub>", "<sup>w</sup>"};
        for (int i = 0; i < wraps.length; i++) {
            // Each wrap runs on the same one-letter selection, so every expected value is "w" with
            // that action's markers around it.
            select(a, "w", 0, 1);
            edit(a, wraps[i]);
            assertEquals(wrapped[i], text(a));
        }
        int[] prefixes = {R.id.action_h1, R.id.action_h2, R.id.action_h3, R.id.action_h4, R.id.action_h5,
                R.id.action_quote, R.id.action_code, R.id.action_insert_line_break};
        String[] prefixed = {"# w", "## w", "### w", "#### w", "##### w", ">w", "    w", "<br/>\nw"};
        for (int i = 0; i < prefixes.length; i++) {
            // The cursor is placed at offset 0 with no selection; each of these actions adds text
            // before the line.
            select(a, "w", 0, 0);
            edit(a, prefixes[i]);
            assertEquals(prefixed[i], text(a));
        }
        menu(a, R.id.action_save);
        // Saving in Markdown mode writes to M.md and removes M.txt, and the file holds the last
        // text in the editor.
        assertEquals("<br/>\nw", read("M.md"));
        assertFalse(new File(root(), "M.txt").exists());

        toEdit(a);
        // Leaving Markdown mode and saving renames the file back to .txt.
        menu(a, R.id.action_markdown);
        menu(a, R.id.action_save);
        assertTrue(new File(root(), "M.txt").exists());
        assertFalse(new File(root(), "M.md").exists());
        toEdit(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.topPanel).getVisibility());
        // Hiding the edit toolbar is stored in preferences as well as applied to the panel.
        menu(a, R.id.action_show_toolbar);
        assertEquals(View.GONE, a.findViewById(R.id.topPanel).getVisibility());
        assertFalse(app().prefs.getBoolean("show_edit_toolbar", true));
    }

    // J39: link, link to a file, image, table, text and fill colour
    @Test
    public void markdownDialogs() throws Exception {
        // Only the name is used, since the image action inserts Markdown text and does not read
        // the file.
        note("pic.png", "png");
        note("Other.txt", "other");
        SecondActivity a = open("OpenNote", note("L.md", ""));
        toEdit(a);
        edit(a, R.id.action_insert_link);
        EditText name = inDialog(EditText.class);
        name.setText("site");
        ((EditText) ((ViewGroup) name.getParent()).getChildAt(5)).setText("http://x.org");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[site](http://x.org)", text(a));
        // Offset 3 is inside the link that makes up the whole note, so the dialog opens filled
        // with that link's fields.
        nf(a).et_note.setSelection(3); // inside the link that ends the note: its fields are filled
        edit(a, R.id.action_insert_link);
        assertEquals("site", inDialog(EditText.class).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);

        select(a, "", 0, 0);
        edit(a, R.id.action_insert_link_to_file);
        pickRow("Other.txt");
        assertEquals("[Other.txt](file:///Other.txt)", text(a));

        select(a, "", 0, 0);
        edit(a, R.id.action_insertImage);
        pickRow("pic.png");
        assertEquals("![](file:///pic.png)", text(a));

        select(a, "", 0, 0);
        edit(a, R.id.action_insert_table);
        // The size grid is five cells wide; index row * 5 + column = 1 * 5 + 2 = 7 picks the cell
        // for 2 rows by 3 columns.
        inDialog(GridLayout.class).getChildAt(1 * 5 + 2).performClick(); // 2 rows x 3 columns
        assertEquals("|   |   |   |\n|---|---|---|\n|   |   |   |\n", text(a));
        // a chosen alignment is shown, and used, when the dialog opens again
        select(a, "", 0, 0);
        edit(a, R.id.action_insert_table);
        // Alignment option 2 is picked and a 1x1 table inserted, which stores the choice for the
        // next opening of the dialog.
        inDialog(RadioGroup.class).getChildAt(2).performClick();
        inDialog(GridLayout.class).getChildAt(0).performClick();
        select(a, "", 0, 0);
        edit(a, R.id.action_insert_table);
        assertEquals(2, inDialog(RadioGroup.class).getCheckedRadioButtonId());
        inDialog(GridLayout.class).getChildAt(0).performClick();
        // "|:-:|" is the Markdown separator for a centred column, so the remembered alignment was
        // used.
        assertTrue(text(a), text(a).contains("|:-:|"));

        select(a, "w", 0, 1);
        edit(a, R.id.action_color_text);
        // The first colour cell wraps the selection in a span whose colour is a six-digit
        // upper-case hex value.
        inDialog(GridLayout.class).getChildAt(0).performClick();
        assertTrue(text(a), text(a).matches("<span style=\"color:#[0-9A-F]{6}\">w</span>"));
        // Offset 3 is inside the span's opening tag; a fill colour there is added to the same span
        // instead of nesting a new one.
        nf(a).et_note.setSelection(3);
        edit(a, R.id.action_color_fill);
        inDialog(GridLayout.class).getChildAt(0).performClick();
        assertTrue(text(a), text(a).matches("<span style=\"color:#[0-9A-F]{6};background-color:#[0-9A-F]{6}\">w</span>"));
    }

    // J40
    @Test
    public void findsInNote() throws Exception {
        app().openedNote = note("F.txt", "Apple apple pie APPLE");
        // The SearchString extra starts a search when the note opens; case-insensitive matching,
        // set in resetStatics, finds all three words.
        SecondActivity a = start(SecondActivity.class, new Intent("OpenNote").putExtra("SearchString", "apple"));
        NoteFragment f = nf(a);
        assertEquals(3, f.search_highlighter.matches.size());
        assertEquals("1/3", f.searchPositionItem.getTitle().toString());
        menu(a, R.id.action_search_next);
        assertEquals("2/3", f.searchPositionItem.getTitle().toString());
        menu(a, R.id.action_search_prev);
        assertEquals("1/3", f.searchPositionItem.getTitle().toString());
        // Back closes the open search and clears its highlighter instead of finishing the screen.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(a.isFinishing());
        assertFalse(f.searchItem.isActionViewExpanded() || f.searchNextItem.isVisible());
        assertNull(f.search_highlighter);
        // Opening search again restores the last query and its matches.
        f.searchItem.expandActionView();
        idle();
        assertEquals("apple", f.searchView.getQuery().toString());
        assertEquals(3, f.search_highlighter.matches.size());

        menu(a, R.id.action_search_caseSensitive);
        assertTrue(app().prefs.getBoolean("search_caseSensitive", false));
        // With case-sensitive matching only the lower-case "apple" matches, so the position reads
        // "1/1".
        assertEquals("1/1", f.searchPositionItem.getTitle().toString());

        menu(a, R.id.action_search_useRegExp);
        f.searchView.setQuery("[Aa]pple|APPLE", true);
        idle();
        assertEquals(3, f.search_highlighter.matches.size());
        // "(" is not a valid regular expression, so a toast reports the error.
        f.searchView.setQuery("(", true);
        idle();
        assertEquals(a.getString(R.string.search_regexp_error), ShadowToast.getTextOfLatestToast());

        menu(a, R.id.action_search_immediate);
        assertFalse(app().prefs.getBoolean("search_immediate", true));
    }

    // J41
    @Test
    public void sharesText() throws Exception {
        SecondActivity a = open("OpenNote", note("S.txt", "body"));
        menu(a, R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, which carries the title as subject and
        // the note text as body.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("S", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // J42: the print job itself needs the system print spooler, which Robolectric lacks.
    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        static WebView last;
        @RealObject WebView real;

        @Override
        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            // last is static and is overwritten by each WebView that gets a client.
            last = real;
        }
    }

    @Test
    @Config(shadows = LastWebView.class)
    public void printsThroughWebView() throws Exception {
        SecondActivity a = open("OpenNote", note("P.txt", "body"));
        menu(a, R.id.action_print);
        ShadowWebView web = (ShadowWebView) Shadow.extract(LastWebView.last);
        // The page handed to the WebView is the title, a blank line, then the note text.
        assertEquals("P\n\nbody", web.getLastLoadDataWithBaseURL().data);
        // A simulated page load runs the client callbacks that follow loading; no toast shows that
        // no error message was shown.
        web.performSuccessfulPageLoadClientCallbacks();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // J43
    @Test
    public void rereadsInAnotherCharsetAndSavesUtf8() throws Exception {
        // The file is in windows-1251, so it opens with different characters under the default
        // reading.
        SecondActivity a = open("OpenNote", note("C.txt", "Привет".getBytes("windows-1251")));
        String garbled = text(a);
        menu(a, R.id.action_change_charset);
        pickRow("windows-1251");
        assertEquals("Привет", text(a));
        // The charset dialog previews the re-read text; cancelling restores what was shown before.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(garbled, text(a));
        menu(a, R.id.action_change_charset);
        pickRow("windows-1251");
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting saves the re-read text, and read() decodes as UTF-8, so the file is now UTF-8.
        assertEquals("Привет", read("C.txt"));
    }

    // J44
    @Test
    public void pinsNoteAsNotification() throws Exception {
        SecondActivity a = open("OpenNote", note("N.txt", "remember"));
        menu(a, R.id.action_notify);
        // A second note is pinned from another screen, so two separate notifications exist.
        menu(open("OpenNote", note("M.txt", "milk")), R.id.action_notify);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        // each body opens its own note; the first pinned one's Close removes that one only
        Notification first = null;
        // Starting each body intent shows which notification belongs to "remember".
        for (Notification n : all)
            if (text(start(SingleTaskActivity.class, shadowOf(n.contentIntent).getSavedIntent())).equals("remember"))
                first = n;
        // Action 0 of that notification removes it, and the other pinned note's notification
        // stays.
        start(SingleTaskActivity.class, shadowOf(first.actions[0].actionIntent).getSavedIntent());
        all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("milk", text(start(SingleTaskActivity.class, shadowOf(all.get(0).contentIntent).getSavedIntent())));
    }

    // J45
    @Test
    public void pinsShortcutAndRelabelsOnRename() throws Exception {
        SecondActivity a = open("OpenNote", note("Short.txt", "x"));
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        // Pin requests only succeed when the shortcut manager reports support, so the shadow is
        // told to report it.
        shadowOf(sm).setIsRequestPinShortcutSupported(true);
        menu(a, R.id.action_addShortcut);
        List<ShortcutInfo> pinned = sm.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Short", pinned.get(0).getShortLabel().toString());
        assertEquals("OpenNoteUri", pinned.get(0).getIntent().getAction());

        toEdit(a);
        nf(a).et_title.setText("Long");
        menu(a, R.id.action_save);
        // Renaming the note through its title updates the shortcut label, and its URI now resolves
        // to the renamed file.
        assertEquals("Long", sm.getPinnedShortcuts().get(0).getShortLabel().toString());
        assertEquals("Long.txt", NotepadContentProvider.resolveEntry(a, sm.getPinnedShortcuts().get(0).getIntent().getData()).getName());
    }

    // J46: with no labels yet a new one is asked for; then the checklist
    @Test
    public void labelsAsChipsSavedWithNote() throws Exception {
        app().openedNote = note("Lab.txt", "x");
        ActivityController<SecondActivity> c = Robolectric.buildActivity(SecondActivity.class, new Intent("OpenNote")).setup();
        idle();
        SecondActivity a = c.get();
        menu(a, R.id.addLabel);
        // With no labels yet, the dialog asks for a new label name in a text field.
        inDialog(EditText.class).setText("home");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("home", ((Chip) nf(a).tagsLayout.getChildAt(0)).getText().toString());

        app().labels.add("work");
        menu(a, R.id.addLabel);
        // Once labels exist, the dialog lists them as tri-state check boxes; child 1 is "work",
        // after "home".
        ViewGroup boxes = (ViewGroup) inDialog(TriStateCheckBox.class).getParent();
        boxes.getChildAt(1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, nf(a).tagsLayout.getChildCount());
        assertEquals("work", ((Chip) nf(a).tagsLayout.getChildAt(1)).getText().toString());
        c.pause();
        Properties p = new Properties();
        // Labels are stored in a properties file next to the note, named after the note plus
        // ".ini", with keys l0, l1 in order.
        try (InputStream in = Files.newInputStream(new File(root(), "Lab.txt.ini").toPath())) { p.load(in); }
        assertEquals("home", p.getProperty("l0"));
        assertEquals("work", p.getProperty("l1"));

        SecondActivity b = open("OpenNote", app().dbRoot.findFile("Lab.txt"));
        assertEquals(2, nf(b).tagsLayout.getChildCount());
        // Tapping the chip area opens the label dialog again.
        nf(b).tagsLayout.performClick();
        idle();
        assertNotNull(inDialog(TriStateCheckBox.class));
    }

    // J47
    @Test
    public void showsProperties() throws Exception {
        // "one two\nthree" has 2 lines, 3 words and 13 bytes; the 12 characters count the space
        // but not the newline (7 + 5).
        SecondActivity a = open("OpenNote", note("Info.txt", "one two\nthree"));
        menu(a, R.id.action_info);
        TextView msg = dialog().findViewById(android.R.id.message);
        String s = msg.getText().toString();
        assertTrue(s, s.contains(a.getString(R.string.number_of_lines) + "2"));
        assertTrue(s, s.contains(a.getString(R.string.number_of_words) + "3"));
        assertTrue(s, s.contains(a.getString(R.string.number_of_chars) + "12"));
        assertTrue(s, s.contains("13 " + a.getString(R.string.bytes)));
    }
}
