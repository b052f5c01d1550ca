/*
 * Robolectric tests cover two ways content enters or leaves the notes root: shares received by
 * SingleTaskActivity, and the app's content provider. receive() aims a share intent at
 * SingleTaskActivity and runs it to resumed. The tests then click its buttons and check files
 * under root() and the SAVE_AS_FLD_* prefs that pick the target folder, target note, insertion
 * point and date line. findList and tapRow reach into the folder and note picker dialogs to click
 * rows by file name. The last test uses ContentResolver against the provider's authority for
 * metadata, MIME types, read and write descriptors, and refusal of paths outside the root.
 */
package ru.mivevan.notepad;

import static ru.mivevan.notepad.TestFiles.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.listeners.InsertDateDialogFragment;
import ru.mivevan.notepad.lite.R;

@RunWith(RobolectricTestRunner.class)
public class ReceiveProviderTest {
    /**
     * Base URI of the app's provider. The tests append paths relative to root(), such as /a.txt
     * and /dir/a.txt.
     */
    private static final String PROVIDER = "content://ru.someuser.notepad.lite.provider";

    private App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns a new editor on each call; callers must commit() so the value is in place before the
     * activity is built.
     */
    private SharedPreferences.Editor prefs() {
        return app().prefs.edit();
    }

    private SingleTaskActivity receive(Intent intent) {
        // setClass fixes the target component, so the share always reaches SingleTaskActivity.
        // setup() runs it to resumed, which fills the preview and buttons before this returns.
        intent.setClass(app(), SingleTaskActivity.class);
        return Robolectric.buildActivity(SingleTaskActivity.class, intent).setup().get();
    }

    private static Intent sendText(String subject, String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Depth-first search of the view tree that returns the first ListView found, or null when the
     * tree holds none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = findList(((ViewGroup) v).getChildAt(i));
                if (lv != null)
                    return lv;
            }
        return null;
    }

    /** Taps the row of the entry with this name in a picker list. */
    private static void tapRow(ListView lv, String name) {
        // Matches on the file name with its extension (FileItem.file), not the display name. A
        // real row view is passed with the click, and the looper is idled so the picker's reaction
        // has run.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((BackupListAdapter.FileItem) lv.getAdapter().getItem(i)).file.getName().equals(name)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + name);
    }

    @Test
    public void sharedTextIsSavedAsNewFile() throws Exception {
        // The preview shows the subject and text sections. Saving as a file names it after the
        // subject, so Shopping.txt holds only the text, and the activity finishes.
        SingleTaskActivity a = receive(sendText("Shopping", "milk\nbread"));
        TextView preview = a.findViewById(R.id.textView);
        assertTrue(preview.getText().toString().startsWith("SUBJECT:\nShopping\n\nTEXT:\nmilk"));
        a.findViewById(R.id.btSaveAsFile).performClick();
        assertEquals("milk\nbread", read(new File(root(), "Shopping.txt")));
        assertTrue(a.isFinishing());
        // a subject that is no file name stays as first line; without one the first line names the file
        receive(sendText("a/b", "x")).findViewById(R.id.btSaveAsFile).performClick();
        // "a/b" gives the file a_b.txt, with the subject kept as the first line. With no subject,
        // the first line "# Plan" gives Plan.txt while the content stays intact.
        assertEquals("a/b\nx", read(new File(root(), "a_b.txt")));
        receive(sendText(null, "# Plan\nitems")).findViewById(R.id.btSaveAsFile).performClick();
        assertEquals("# Plan\nitems", read(new File(root(), "Plan.txt")));
    }

    @Test
    public void sharedStreamsAreCopiedUnderUniqueNames() throws Exception {
        // An a.txt already in root is later shared back through the provider, and /in is set as
        // the target folder.
        write(new File(root(), "a.txt"), "mine");
        new File(root(), "in").mkdirs();
        prefs().putString("SAVE_AS_FLD_FOLDER", "/in").commit();
        File outside = write(new File(root().getParentFile(), "share/a.txt"), "ext");
        // a file in the app's own data dir is refused
        File secret = write(new File(app().getApplicationInfo().dataDir, "p.txt"), "private");
        ArrayList<Uri> uris = new ArrayList<>();
        // Three streams are shared: the root a.txt through the provider, an outside file also
        // named a.txt, and the private file.
        uris.add(Uri.parse(PROVIDER + "/a.txt"));
        uris.add(Uri.fromFile(outside));
        uris.add(Uri.fromFile(secret));
        SingleTaskActivity a = receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The preview lists two names only, so the private file is dropped before saving.
        assertTrue(((TextView) a.findViewById(R.id.textView)).getText().toString()
                .startsWith("FILES:\na.txt\na.txt\n\n"));
        a.findViewById(R.id.btSaveAsFile).performClick();
        File in = new File(root(), "in");
        // The first a.txt keeps its name. The second, with the same name, becomes "a - 1.txt", and
        // the private file adds nothing, so /in holds exactly 2 files.
        assertEquals("mine", read(new File(in, "a.txt")));
        assertEquals("ext", read(new File(in, "a - 1.txt")));
        assertEquals(2, in.list().length);
    }

    @Test
    public void sharedTextGoesToStartOrEndOfNote() throws Exception {
        File note = write(new File(root(), "todo.txt"), "old");
        // The note path is relative to root. With insert-to-start, the received text goes on top:
        // subject line, text, "---", a blank line, then the old content.
        prefs().putString("SAVE_AS_FLD_NOTE", "/todo.txt").putBoolean("SAVE_AS_FLD_INS_TO_START", true).commit();
        SingleTaskActivity a = receive(sendText("S", "T"));
        assertTrue(a.findViewById(R.id.btSaveToNote).isEnabled());
        a.findViewById(R.id.btSaveToNote).performClick();
        assertEquals("S\nT\n---\n\nold", read(note));
        assertTrue(a.isFinishing());

        // Now appending at the end with a date line. The result adds "\n---\n", the date made by
        // formatDate("3"), then "S2\nT2\n" after the first result.
        prefs().putBoolean("SAVE_AS_FLD_INS_TO_START", false).putBoolean("SAVE_AS_FLD_INS_DATE", true)
                .putInt("SAVE_AS_FLD_DATE_FORMAT", 3).commit();
        receive(sendText("S2", "T2")).findViewById(R.id.btSaveToNote).performClick();
        assertEquals("S\nT\n---\n\nold\n---\n" + InsertDateDialogFragment.formatDate("3") + "\nS2\nT2\n", read(note));
    }

    @Test
    public void receiveOptionsAreStoredAndShown() throws Exception {
        new File(root(), "sub").mkdirs();
        write(new File(root(), "note.md"), "x");
        write(new File(root(), "pic.png"), "x");
        // the note chosen earlier was deleted: no note, save-to-note is off
        prefs().putString("SAVE_AS_FLD_NOTE", "/gone.txt").commit();
        SingleTaskActivity a = receive(sendText(null, "T"));
        assertFalse(a.findViewById(R.id.btSaveToNote).isEnabled());
        assertEquals("", ((TextView) a.findViewById(R.id.edNote)).getText().toString());

        // insert-date check box enables the format field; the format dialog stores 4 - row
        CheckBox insertDate = a.findViewById(R.id.chInsertDate);
        // Each option in the dialog is stored in the prefs as soon as it is clicked, with no
        // separate save step.
        insertDate.performClick();
        assertTrue(app().prefs.getBoolean("SAVE_AS_FLD_INS_DATE", false));
        TextView format = a.findViewById(R.id.edFormatDate);
        assertTrue(format.isEnabled());
        format.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 gives 4 - 1 = 3, and the field then shows the date formatted with "3".
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertEquals(3, app().prefs.getInt("SAVE_AS_FLD_DATE_FORMAT", 4));
        assertEquals(InsertDateDialogFragment.formatDate("3"), format.getText().toString());

        // start/end choice
        a.findViewById(R.id.rbInsertToBegin).performClick();
        assertTrue(app().prefs.getBoolean("SAVE_AS_FLD_INS_TO_START", false));

        // folder picker: open "sub", then select it
        a.findViewById(R.id.edFolder).performClick();
        // Tapping "sub" opens that folder in the picker; the positive button then selects the open
        // folder, stored and shown as "/sub".
        Dialog folderDlg = ShadowDialog.getLatestDialog();
        tapRow(findList(folderDlg.getWindow().getDecorView()), "sub");
        ((AlertDialog) folderDlg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/sub", app().prefs.getString("SAVE_AS_FLD_FOLDER", ""));
        assertEquals("/sub", ((TextView) a.findViewById(R.id.edFolder)).getText().toString());

        // note picker: only .md / .txt are taken
        a.findViewById(R.id.edNote).performClick();
        // pic.png is refused with check_note_warning and the dialog stays open. note.md is
        // accepted, stored as "/note.md", enables save-to-note, and closes the dialog.
        AlertDialog noteDlg = (AlertDialog) ShadowDialog.getLatestDialog();
        tapRow(noteDlg.getListView(), "pic.png");
        assertEquals(a.getString(R.string.check_note_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(noteDlg.isShowing());
        tapRow(noteDlg.getListView(), "note.md");
        assertEquals("/note.md", app().prefs.getString("SAVE_AS_FLD_NOTE", ""));
        assertTrue(a.findViewById(R.id.btSaveToNote).isEnabled());
        assertFalse(noteDlg.isShowing());
    }

    @Test
    public void providerServesFilesInsideTheRootOnly() throws Exception {
        // The note holds "hello", 5 bytes, so SIZE must be 5 and DISPLAY_NAME the last path
        // segment.
        write(new File(root(), "dir/a.txt"), "hello");
        write(new File(app().backupRoot.getPath(), "b.zip"), "zip");
        ContentResolver resolver = app().getContentResolver();
        Uri uri = Uri.parse(PROVIDER + "/dir/a.txt");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // MIME types follow the extension: .txt gives text/plain, .zip gives application/zip.
        assertEquals("text/plain", resolver.getType(uri));
        assertEquals("application/zip", resolver.getType(Uri.parse(PROVIDER + "/__BACKUP__/b.zip")));
        // read through the descriptors: closing a ParcelFileDescriptor needs java.io opened to Robolectric
        try (InputStream in = new FileInputStream(resolver.openFileDescriptor(uri, "r").getFileDescriptor())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Mode "wt" truncates before writing, so "bye" replaces "hello" entirely instead of
        // leaving "byelo".
        try (OutputStream out = new FileOutputStream(resolver.openFileDescriptor(uri, "wt").getFileDescriptor())) {
            out.write("bye".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("bye", read(new File(root(), "dir/a.txt")));

        write(new File(root().getParentFile(), "secret.txt"), "s");
        // A path that climbs out of the root with "..": query returns null, and openFileDescriptor
        // throws FileNotFoundException, which the empty catch takes as the expected outcome.
        Uri outside = Uri.parse(PROVIDER + "/../secret.txt");
        assertNull(resolver.query(outside, null, null, null, null));
        try {
            resolver.openFileDescriptor(outside, "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
