/*
 * Robolectric tests of the trash, the backup list and the daily automatic backup, driven through
 * MainActivity the way a user reaches them. Each test writes fixture files into the trash, the
 * notes root or the backup root, opens a drawer section with open, reads rows through list, and
 * runs contextual actions with act, answering dialogs with answer and pick. Work the app does on
 * its worker thread is awaited with waitFor or waitForToast, which poll while draining the main
 * looper. The reset hook clears FileCrypto keys and restores the default time zone, both static
 * state that some tests change.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class TrashBackupTest {
    /**
     * Read once when the class loads, so reset can put back the zone that the alarm test replaces
     * with UTC.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    /**
     * Creates the directory first and writes with FileWriter, the platform default charset; every
     * fixture text in this class is ASCII.
     */
    static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
        return f;
    }

    static App app() { return (App) RuntimeEnvironment.getApplication(); }

    /**
     * The section id is wrapped in a RoboMenuItem and passed straight to onNavigationItemSelected
     * without touching the drawer view; idling lets the fragment switch and other posted work
     * finish before the caller reads currentFragment.
     */
    static MainActivity open(int section) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onNavigationItemSelected(new RoboMenuItem(section));
        shadowOf(getMainLooper()).idle();
        return a;
    }

    static ListView list(MainActivity a) {
        return a.currentFragment.getCurrentListView();
    }

    /**
     * Checking rows in the list starts its choice action mode; the private mChoiceActionMode field
     * is read by reflection and the item id is invoked on that mode's menu, and the assert fails
     * the test when the menu has no item with that id.
     */
    static void act(ListView lv, int id, int... rows) {
        for (int r : rows) lv.setItemChecked(r, true);
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the message TextView of a dialog, used here for the info dialog's path and size text.
     */
    static String text(android.app.Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button, such as BUTTON_POSITIVE or BUTTON_NEGATIVE, on the most recently shown
     * dialog and idles so the work the click posts runs.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Same depth-first walk as TestFiles.find but fixed to ListView, used to reach the folder list
     * inside a dialog's window.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Picks the folder row named name in the DirectoryPickerDialog and confirms. */
    static void pick(String name) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = findList(d.getWindow().getDecorView());
        // Every row whose name matches is clicked; the folder names picked in these tests are
        // unique, so a single row is selected before confirming.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals(((BackupListAdapter.FileItem) lv.getAdapter().getItem(i)).name))
                lv.performItemClick(null, i, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the app's worker thread until the toast with this text is shown. */
    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Polls up to 2000 times with a 10 ms sleep, about 20 seconds, idling the main looper each
     * round so results posted from the worker thread are delivered; a last idle and the assert
     * fail the test on timeout.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Built from backupRoot's path so tests can list and inspect it with plain java.io.File.
     */
    static File backups() { return new File(app().backupRoot.getPath()); }

    /**
     * entries alternates name and content, so zip(dir, "x.zip", "a.txt", "a") writes one entry
     * a.txt holding a; the array must have even length.
     */
    static File zip(File dir, String name, String... entries) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        return f;
    }

    /**
     * Entry names in the order ZipFile enumerates them, including folder entries such as Work/
     * that the backup test expects.
     */
    static List<String> names(File zip) throws IOException {
        List<String> l = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) l.add(e.getName());
        }
        return l;
    }

    /**
     * Schedules the daily backup and fires the earliest scheduled alarm at once, so the backup
     * broadcast runs without waiting for its trigger time.
     */
    static void fireDailyAlarm() {
        App.scheduleAutoBackup(app(), false);
        ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        am.fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Collects the EXTRA_TEXT body of every notification the shadow manager has recorded.
     */
    static List<String> notifications() {
        List<String> l = new ArrayList<>();
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
            l.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return l;
    }

    /**
     * Sorts in place and returns the same array, since File.list promises no order.
     */
    static String[] sorted(String[] a) {
        Arrays.sort(a);
        return a;
    }

    @After
    public void reset() {
        // A key set by initKey in one test must not carry over into the next.
        FileCrypto.clearKeys();
        TimeZone.setDefault(ZONE);
    }

    // ---- trash (J48-J51) ----

    @Test
    public void browseTrash() throws Exception {
        File trash = new File(app().trashFolder.getPath());
        // Trash names carry _DEL_ and a seconds value before the extension; the list shows only
        // the base name, so rows note and paper are expected in that order.
        write(trash, "note_DEL_1700000000.txt", "hello");
        write(trash, "paper_DEL_1700000000.pdf", "%PDF");
        MainActivity a = open(R.id.action_trash);
        assertTrue(a.currentFragment instanceof TrashFragment);
        ListView lv = list(a);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("note", ((BackupListAdapter.FileItem) lv.getAdapter().getItem(0)).name);
        assertEquals("paper", ((BackupListAdapter.FileItem) lv.getAdapter().getItem(1)).name);
        // A text note opens read-only inside the app, and the opened file keeps its full trash
        // name.
        lv.performItemClick(null, 0, 0);
        assertEquals("OpenNoteReadOnle", shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("note_DEL_1700000000.txt", app().openedNote.getName());
        // Files of other types go to the system viewer as ACTION_VIEW with the PDF MIME type.
        list(a).performItemClick(null, 1, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void deleteFromTrashAndInfo() throws Exception {
        File trash = new File(app().trashFolder.getPath());
        File a1 = write(trash, "a_DEL_1700000000.txt", "one");
        File b1 = write(trash, "b_DEL_1700000000.txt", "two words");
        // The .ini sidecar of b is expected to be removed together with its note, while a stays.
        File b1ini = write(trash, "b_DEL_1700000000.txt.ini", "color=3");
        MainActivity a = open(R.id.action_trash);
        act(list(a), R.id.action_info, 1);
        String msg = text(ShadowDialog.getLatestDialog());
        // The info text starts with the file path and contains the size label followed by 9, the
        // byte count of "two words".
        assertTrue(msg, msg.startsWith(b1.getPath()) && msg.contains(a.getString(R.string.size) + "9 "));
        act(list(a), R.id.action_delete, 1);
        // The negative button cancels the delete, so the file must still exist.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(b1.exists());
        act(list(a), R.id.action_delete, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(b1.exists());
        assertFalse(b1ini.exists());
        assertTrue(a1.exists());
        assertEquals(1, list(a).getAdapter().getCount());
    }

    @Test
    public void emptyTrashOnlyAfterConfirmation() throws Exception {
        File trash = new File(app().trashFolder.getPath());
        write(trash, "a_DEL_1700000000.txt", "one");
        // A folder in the trash checks that emptying removes directories as well as files.
        write(new File(trash, "dir_DEL_1700000000"), "x.txt", "x");
        MainActivity a = open(R.id.action_trash);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_empty_trash));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves both entries in place.
        assertEquals(2, trash.list().length);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_empty_trash));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, trash.list().length);
        assertEquals(0, list(a).getAdapter().getCount());
        assertEquals(a.getString(R.string.trash_cleaned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreFromTrash() throws Exception {
        File trash = new File(app().trashFolder.getPath());
        write(trash, "todo_DEL_1700000000.txt", "hello");
        write(trash, "todo_DEL_1700000000.txt.ini", "color=3");
        File work = new File(app().dbRoot.getPath(), "Work");
        work.mkdirs();
        MainActivity a = open(R.id.action_trash);
        // moveTo on a trash row opens the folder picker; choosing Work restores the note under its
        // name without the _DEL_ part, together with its sidecar.
        act(list(a), R.id.action_moveTo, 0);
        pick("Work");
        // The move runs off the main thread, so the toast is the signal that it has finished.
        waitForToast("File moved to Work");
        assertTrue(new File(work, "todo.txt").exists());
        assertTrue(new File(work, "todo.txt.ini").exists());
        assertEquals(0, trash.list().length);
        assertEquals(0, list(a).getAdapter().getCount());
    }

    @Test
    public void restoreIntoLockedFolderEncrypts() throws Exception {
        // initKey sets the static key that encryptString and decryptString use; reset clears it
        // afterwards.
        FileCrypto.initKey("1234");
        File trash = new File(app().trashFolder.getPath());
        write(trash, "todo_DEL_1700000000.txt", "hello");
        // On disk a locked folder is named by its encrypted name plus .locked, yet the picker row
        // reads Safe.
        File safe = new File(app().dbRoot.getPath(), FileCrypto.encryptString("Safe") + ".locked");
        safe.mkdirs();
        MainActivity a = open(R.id.action_trash);
        act(list(a), R.id.action_moveTo, 0);
        pick("Safe");
        waitForToast("File moved to Safe");
        assertEquals(1, safe.list().length);
        String name = safe.list()[0];
        assertEquals("todo.txt", FileCrypto.decryptString(name.replace(".locked", "")));
        FileEntry note = FileEntry.fromFile(new File(safe, name));
        try (InputStream in = FileCrypto.openDecryptingInput(a, note)) {
            assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    // ---- backup and restore (J52-J58) ----

    @Test
    public void backUpNowKeepsMaxStoredBackups() throws Exception {
        write(new File(app().dbRoot.getPath(), "Work"), "plan.txt", "plan");
        File old1 = zip(backups(), "2020-01-01_00-00-00.zip", "a.txt", "a");
        File old2 = zip(backups(), "2020-01-02_00-00-00.zip", "b.txt", "b");
        // old2 is one day newer than old1 by modification time, so with MaxStoredBackups at 2 the
        // new backup leaves three archives and the oldest, old1, is dropped.
        old1.setLastModified(1577836800000L);
        old2.setLastModified(1577923200000L);
        // NeedBackup true marks pending changes; a successful manual backup is expected to clear
        // it.
        app().prefs.edit().putString("MaxStoredBackups", "2").putBoolean("NeedBackup", true).commit();
        MainActivity a = open(R.id.action_restore);
        assertTrue(a.currentFragment instanceof RestoreFragment);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_add));
        waitForToast(a.getString(R.string.backup_successfully));
        String[] zips = backups().list();
        Arrays.sort(zips);
        assertEquals(2, zips.length);
        assertEquals(old2.getName(), zips[0]);
        // The new archive is named by its creation time in year-month-day_hour-minute-second form,
        // like the fixtures.
        assertTrue(zips[1], zips[1].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.zip"));
        // A folder gets its own entry with a trailing slash, ahead of the file it holds.
        assertEquals(Arrays.asList("Work/", "Work/plan.txt"), names(new File(backups(), zips[1])));
        assertFalse(app().prefs.getBoolean("NeedBackup", true));
        assertEquals(2, list(a).getAdapter().getCount());
    }

    @Test
    public void lookInsideBackup() throws Exception {
        zip(backups(), "2020-01-01_00-00-00.zip", "Work/plan.txt", "plan");
        MainActivity a = open(R.id.action_restore);
        RestoreFragment f = (RestoreFragment) a.currentFragment;
        // Clicking a backup unpacks it on a worker thread into a temporary folder named
        // tmp_backup; waitFor polls until the fragment's currentFolder is that folder.
        list(a).performItemClick(null, 0, 0);
        waitFor(() -> f.currentFolder.getName().equals("tmp_backup"));
        assertEquals("Work", ((BackupListAdapter.FileItem) list(a).getAdapter().getItem(0)).name);
        // Clicking the Work row enters that folder inside the unpacked copy.
        list(a).performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("plan", ((BackupListAdapter.FileItem) list(a).getAdapter().getItem(0)).name);
        list(a).performItemClick(null, 0, 0);
        assertEquals("OpenNoteReadOnle", shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("plan.txt", app().openedNote.getName());
        // Browsing the unpacked copy must not write anything into the notes root.
        assertFalse(new File(app().dbRoot.getPath(), "Work").exists());
        // Going back returns to the notes list and removes the temporary copy, so
        // getTempBackupFile then returns null.
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.currentFragment instanceof ListFragment);
        assertNull(RestoreFragment.getTempBackupFile(app(), false));
    }

    @Test
    public void restoreBackupReplacesNotesAndReloadsSettings() throws Exception {
        File root = new File(app().dbRoot.getPath());
        write(root, "old.txt", "old");
        // The archive holds a note and a .notepad.ini defining label Home, so a restore must
        // replace old.txt and reload labels from that ini.
        zip(backups(), "2020-01-01_00-00-00.zip", "restored.txt", "new", ".notepad.ini", "l0=Home\n");
        MainActivity a = open(R.id.action_restore);
        act(list(a), R.id.action_restore, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(root, "old.txt").exists());
        act(list(a), R.id.action_restore, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForToast(a.getString(R.string.operation_complete));
        // old.txt is gone after the restore: the root's contents are replaced, not merged.
        assertEquals(Arrays.asList(".notepad.ini", "restored.txt"), Arrays.asList(sorted(root.list())));
        assertTrue(app().labels.contains("Home"));
    }

    @Test
    public void importBackupZip() throws Exception {
        // The picked zip sits in the app's files dir, outside the backup root.
        File picked = zip(new File(app().getFilesDir(), "picked"), "2021-05-05_10-00-00.zip", "n.txt", "n");
        MainActivity a = open(R.id.action_restore);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_import_backup));
        // The activity starts a chooser; the actual OPEN_DOCUMENT request travels in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("application/zip", request.getType());
        // Returning a file Uri as the result makes the activity copy that file into the backup
        // root under its own name.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[] {picked.getName()}, backups().list());
        assertEquals(Arrays.asList("n.txt"), names(new File(backups(), picked.getName())));
        assertEquals(1, list(a).getAdapter().getCount());
    }

    @Test
    public void exportBackupZip() throws Exception {
        File zip = zip(backups(), "2021-05-05_10-00-00.zip", "n.txt", "n");
        File target = new File(app().getFilesDir(), "exported.zip");
        MainActivity a = open(R.id.action_restore);
        act(list(a), R.id.action_export, 0);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // The document suggested for creation is titled with the backup's file name.
        assertEquals(zip.getName(), request.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        shadowOf(getMainLooper()).idle();
        // The exported file must match the archive byte for byte.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void shareCopyDeleteAndInfoOfBackups() throws Exception {
        File z1 = zip(backups(), "2021-05-05_10-00-00.zip", "n.txt", "n");
        File z2 = zip(backups(), "2021-05-06_10-00-00.zip", "m.txt", "m");
        MainActivity a = open(R.id.action_restore);
        // Both rows are checked so one SEND_MULTIPLE intent carries both archives.
        act(list(a), R.id.action_share, 0, 1);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("application/zip", share.getType());
        // Each stream is a content Uri under the app's provider authority with __BACKUP__ as the
        // path root for the backup folder; index 1 is the second row, z2.
        assertEquals(Uri.parse("content://ru.someuser.notepad.lite.provider/__BACKUP__/" + z2.getName()),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(1));
        act(list(a), R.id.action_info, 0);
        assertTrue(text(ShadowDialog.getLatestDialog()).startsWith(z1.getPath()));
        act(list(a), R.id.action_copy_to, 0);
        // The positive button accepts the default target, the notes root, which the toast names
        // Notepad.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForToast("File copied to Notepad");
        assertTrue(new File(app().dbRoot.getPath(), z1.getName()).exists());
        act(list(a), R.id.action_delete, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(z1.exists());
        assertTrue(z2.exists());
        assertEquals(1, list(a).getAdapter().getCount());
    }

    @Test
    public void deleteAllBackups() throws Exception {
        zip(backups(), "2021-05-05_10-00-00.zip", "n.txt", "n");
        zip(backups(), "2021-05-06_10-00-00.zip", "m.txt", "m");
        // NeedBackup starts false so the test can show that deleting every backup turns it back
        // on.
        app().prefs.edit().putBoolean("NeedBackup", false).commit();
        MainActivity a = open(R.id.action_restore);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_clear_all));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, backups().list().length);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_clear_all));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, backups().list().length);
        assertEquals(0, list(a).getAdapter().getCount());
        assertTrue(app().prefs.getBoolean("NeedBackup", false));
    }

    // ---- automatic backup (J2), change tracking (J3) ----

    @Test
    public void dailyAlarmIsSetAndReArmedAfterBoot() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no DST shift in the day ahead
        App.scheduleAutoBackup(app(), false);
        ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger falls at 03:00; 27 hours bounds how far ahead the next 03:00 can be, with
        // slack over a single day.
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 27 * 3600 * 1000L);
        ComponentName boot = new ComponentName(app(), DeviceBootReceiver.class);
        PackageManager pm = app().getPackageManager();
        // Scheduling also enables the boot receiver so the alarm can be set again after a restart.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));

        // A reboot drops the alarm; the boot receiver sets it again.
        alarm.operation.cancel();
        // Both the PendingIntent and the AlarmManager entry are cancelled so the shadow reports no
        // scheduled alarm.
        app().getSystemService(AlarmManager.class).cancel(alarm.operation);
        assertNull(am.peekNextScheduledAlarm());
        // setPackage makes the broadcast explicit to this app so it reaches DeviceBootReceiver.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(getMainLooper()).idle();
        assertNotNull(am.peekNextScheduledAlarm());

        // With auto backup off and trash auto-delete at -1 the daily alarm has no work, so
        // scheduling cancels it and disables the boot receiver.
        app().prefs.edit().putBoolean("AutoBackup", false).putString("AutoDeleteFilesFromTrash", "-1").commit();
        App.scheduleAutoBackup(app(), false);
        assertNull(am.peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
    }

    @Test
    public void autoBackupBacksUpNotifiesAndCleansTrash() throws Exception {
        write(new File(app().dbRoot.getPath()), "n.txt", "n");
        File trash = new File(app().trashFolder.getPath());
        // Trash suffixes are seconds, so now minus eight days and now minus one day fall on either
        // side of the age at which the default setting removes trash; only old is deleted.
        long now = System.currentTimeMillis() / 1000;
        File old = write(trash, "old_DEL_" + (now - 8 * 86400) + ".txt", "o");
        File recent = write(trash, "new_DEL_" + (now - 86400) + ".txt", "r");
        fireDailyAlarm();
        assertEquals(1, backups().list().length);
        assertEquals(Arrays.asList("n.txt"), names(new File(backups(), backups().list()[0])));
        assertFalse(app().prefs.getBoolean("NeedBackup", true));
        // A successful run posts exactly one notification, with the backup_successfully text.
        assertEquals(Arrays.asList(app().getString(R.string.backup_successfully)), notifications());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void autoBackupRunsOnlyWhenNeededAndNotifiesErrors() throws Exception {
        File trash = new File(app().trashFolder.getPath());
        File old = write(trash, "old_DEL_1000000000.txt", "o");
        // -1 turns trash cleanup off, so even a file with a small _DEL_ value survives the alarm.
        app().prefs.edit().putBoolean("BackupInfoShow", false).putString("AutoDeleteFilesFromTrash", "-1").commit();
        // The notes root is empty: the backup fails and the error is shown although BackupInfoShow is off.
        fireDailyAlarm();
        assertEquals(Arrays.asList(app().getString(R.string.backup_error)), notifications());
        assertTrue(old.exists());
        write(new File(app().dbRoot.getPath()), "n.txt", "n");
        // This run succeeds, but its notice is hidden, so the list still holds only the earlier
        // error.
        fireDailyAlarm();
        String[] zips = backups().list();
        assertEquals(1, zips.length);
        assertEquals(Arrays.asList(app().getString(R.string.backup_error)), notifications());
        // NeedBackup is now off: nothing more until the next change.
        new File(backups(), zips[0]).delete();
        // The previous success cleared NeedBackup, so this run writes no archive.
        fireDailyAlarm();
        assertEquals(0, backups().list().length);
    }

    @Test
    public void changeMarksBackupNeededAndRedrawsWidgets() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), NoteWidget.class);
        int id = 7;
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(id, info);
        app().prefs.edit().putString("WIDGET_NOTE_" + id, "/todo.txt").putBoolean("NeedBackup", false).commit();
        write(new File(app().trashFolder.getPath()), "todo_DEL_1700000000.txt", "hello");
        MainActivity a = open(R.id.action_trash);
        act(list(a), R.id.action_moveTo, 0);
        // Confirming without choosing a folder restores into the notes root, as the Notepad target
        // in the toast shows.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForToast("File moved to Notepad");
        // A restored note counts as a change: NeedBackup is set and the widget showing that note
        // is redrawn with its text.
        assertTrue(app().prefs.getBoolean("NeedBackup", false));
        View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
        assertEquals("hello", ((TextView) widget.findViewById(R.id.widget_note)).getText().toString());
    }
}
