/*
 * Holds the process-wide state of a notes app: settings read once into static UI fields, the notes
 * root, backup root and trash folders, and the note-folder settings loaded from an ini file.
 * onCreate runs at process start in a fixed order. It resolves preferences and storage roots, then
 * the settings file, then the theme registry, theme, locale, fonts and notification channel. Other
 * components read the static fields directly and call the static helpers for renaming, creating,
 * trashing, zipping, opening and notifying. Changes to notes set a "NeedBackup" preference through
 * markBackupNeeded, and a successful createBackupZip clears it; a daily alarm set by
 * scheduleAutoBackup drives the automatic run.
 */
package ru.mivevan.notepad;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import util.FileUtils;
import app.listeners.ExportNoteTask;
import app.listeners.ShortcutHelper;
import app.listeners.WidgetUtils;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import storage.TrashStorageFile;

/**
 * Registered as the application class, so there is one instance per process; helpers reach it by
 * casting getApplicationContext() or getApplication() to App, as renameNote and initStorage do.
 */
public class App extends Application {
    /**
     * Palette indexes, not colour values: both are looked up in folderColors. applyThemeSettings
     * fills them from the "DefFolderColor" and "ThemeAccentColor" preferences, with defaults 13
     * and 5.
     */
    public static int defaultFolderColor;
    public static int themeAccentColor;
    public static int defaultIconColor;
    /**
     * Colour table from ColorPalette, with a different variant for night mode;
     * showNoteNotification indexes it with themeAccentColor, so it must be filled by
     * applyThemeSettings before any notification is shown.
     */
    public static int[] folderColors;
    /**
     * Icon caches that applyThemeSettings resets to null on every theme or configuration change,
     * so code reading them must handle null.
     */
    public static BitmapDrawable cachedFolderIcon;
    public static BitmapDrawable cachedMarkdownIcon;
    public static BitmapDrawable cachedLockIcon;
    public static BitmapDrawable cachedFileIcon;
    public static BitmapDrawable cachedZipIcon;
    public static BitmapDrawable cachedNoteIcon;
    public static BitmapDrawable cachedImageIcon;
    public static BitmapDrawable cachedArchiveIcon;
    /**
     * Screen size class (the SCREENLAYOUT_SIZE_MASK bits) and density, captured once in onCreate
     * and not refreshed on configuration changes.
     */
    public static int screenSizeLayout;
    public static int screenDensityDpi;
    public static Locale systemLocale;
    /**
     * Sizes are derived values: loadFontSettings multiplies each ratio by 18, so the default ratio
     * 0.8 gives 14.4.
     */
    public static float listFontSize;
    public static float listFontSizeRatio;
    public static Typeface listTypeface=Typeface.SANS_SERIF;
    public static float noteFontSize=0;
    public static float noteFontSizeRatio=0;
    public static Typeface noteTypeface=Typeface.SANS_SERIF;
    /**
     * These flags are shared with other components; onCreate overwrites hideTitle through
     * searchInFileNameOnly from preferences, so for those the initializers matter only before
     * onCreate runs.
     */
    public static boolean displayLabels=true;
    public static boolean hideTabs=false;
    public static boolean hideTitle=false;
    public static boolean disableSwipe=false;
    public static boolean searchImmediate=true;
    public static boolean searchCaseSensitive=false;
    public static boolean searchUseRegexp =false;
    public static boolean searchInFileNameOnly =false;
    public static boolean showBackupWarning = true;

    /**
     * Extra top-level folders; onCreate puts only the trash folder in it.
     */
    public ArrayList<FileEntry> rootFolders;
    public SharedPreferences prefs;
    /**
     * Key/value pairs from ".notepad.ini" in the notes root, holding the password entry, labels
     * and bookmarks "b0", "b1" and so on. loadSettings replaces the object and saveSettings writes
     * it back.
     */
    public Properties settings;
    /**
     * Sorted label set, rebuilt from settings on every loadSettings.
     */
    public TreeSet<String> labels;
    /**
     * Modification time of the ini file at the last load or save, or 0 when the file was missing
     * or the save failed.
     */
    public long settingsLastModified;
    /**
     * Current notes root; null means isDbMissing reports no database. setDbRoot resets the history
     * to a list holding only this root.
     */
    public FileEntry dbRoot = null;
    public ArrayList<FileEntry> dbRootHistory = new ArrayList<>();
    /**
     * Backup root and history, set by resolveBackupRoot, either at once or after a background move
     * finishes.
     */
    public FileEntry backupRoot = null;
    public ArrayList<FileEntry> backupRootHistory = new ArrayList<>();
    /**
     * Set in onCreate from getTrashFolder; deleteOrTrash moves entries here.
     */
    public TrashStorageFile trashFolder = null;
    /**
     * Hand-off slot: openNote stores the entry here because the intent it starts carries only an
     * action and a search phrase.
     */
    public FileEntry openedNote = null;
    /**
     * Paths the roots were resolved from. resolveDbRoot and resolveBackupRoot resolve again only
     * when the path is empty or the matching Changed flag is set.
     */
    public String dbPath = "";
    public String backupPath = "";
    public Boolean dbPathChanged =false;
    public Boolean backupPathChanged =false;
    public int mainLayoutRes = R.layout.activity_main;
    public boolean dirty=false;
    /**
     * Filled by loadSettings from the "EncrypedPassword" property, with "" when the property is
     * absent.
     */
    public String encryptedPassword="";

    /**
     * The extension is expected with its leading dot; the comparison ignores case, so ".MD"
     * matches.
     */
    public static boolean isMarkdown(String ext) {
        return ext.equalsIgnoreCase(".md");
    }

    /**
     * Locked entries are recognised only by the case-sensitive ".locked" suffix on the stored
     * name; "abc.locked" matches and "abc.LOCKED" does not.
     */
    public static boolean isLocked(FileEntry entry) {
        return entry.getName().endsWith(".locked");
    }

    /**
     * Takes the extension with its dot and lowercases it first, so ".TXT" and ".Log" count as text
     * while "txt" without a dot does not.
     */
    public static boolean isTextExtension(String ext) {
        ext = ext.toLowerCase();
        return
                ".txt".equals(ext)
                        || ".log".equals(ext)
                        || ".md".equals(ext)
                        || ".csv".equals(ext)
                        || ".xml".equals(ext);
    }

    /**
     * FileCrypto.splitName returns {base, extension}; only the extension part decides whether the
     * entry is a text note.
     */
    public static boolean isTextNote(FileEntry entry) {
        String[] nameParts = FileCrypto.splitName(entry.getName(), entry.isDirectory());
        return isTextExtension(nameParts[1]);
    }

    public static void openWithExternalApp(Context context, FileEntry entry) {
        String[] nameParts = FileUtils.splitFileName(entry);
        String ext = nameParts[1];
        String mime = null;
        if (!ext.isEmpty()) {
            ext = ext.substring(1).toLowerCase();
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        if (mime == null) {
            mime = "*/*";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Preset for the ActivityNotFoundException branch, which leaves it unchanged; only the
        // generic catch switches it to operation_failed.
        int messageId = R.string.unknown_file_type;
        try {
            Uri uri = NotepadContentProvider.buildUri(context, entry);
            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivity(intent);
            // Success returns here so that the toast below runs only after a failure.
            return;
        } catch (ActivityNotFoundException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
            messageId = R.string.operation_failed;
        }
        DialogUtils.showToast(context, context.getString(messageId), Toast.LENGTH_SHORT);
    }

    /**
     * Posts a note notification on the channel made by createNotificationChannel. Its id is a
     * 16-bit checksum of the title, so posting the same title again replaces the earlier
     * notification; a null or empty title uses id 0. With a uri it stays ongoing, opens the note
     * when tapped and has a close action; without one it is dismissed when tapped.
     */
    public static void showNoteNotification(Context context, String title, String text, Uri uri) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.example.Notepad.NotificationChannelId");
        builder.setSmallIcon(R.drawable.ic_event_note);
        builder.setContentText(text);
        if (title != null)
            builder.setContentTitle(title);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        int notificationId = 0;
        if (title != null && !title.isEmpty()) {
            // CRC-16/CCITT of the title
            int crc = 0x1D0F;
            // getBytes() uses the platform default charset, so titles outside ASCII hash their
            // encoded bytes; the id only needs to stay stable for the same title on the same
            // device.
            for (byte b : title.getBytes()) {
                // Each step swaps the two bytes of crc and XORs in the next byte. Worked example
                // for the title "A" (byte 0x41): swap 0x1D0F to 0x0F1D, XOR to get 0x0F5C, then
                // 0x0F59, then 0x9F59, and finally crc is 0x9479, so the notification id is 38009.
                int mixed = ((crc << 8 | crc >>> 8) & 0xffff) ^ (b & 0xff);
                mixed ^= (mixed & 0xff) >> 4;
                mixed ^= (mixed << 12) & 0xffff;
                crc = mixed ^ (((mixed & 0xff) << 5) & 0xffff);
            }
            // Masked to 0..65535; two titles with equal checksums share one notification slot, and
            // the later one replaces the earlier.
            notificationId = crc & 0xffff;
        }
        // A negative accent index skips setting a colour; non-negative values are used as an index
        // without a bounds check.
        if (themeAccentColor >= 0)
            builder.setColor(folderColors[themeAccentColor]);
        if (uri == null)
            builder.setAutoCancel(true);
        else {
            Intent intent = new Intent(context, SingleTaskActivity.class);
            intent.setAction("OpenNoteUri");
            intent.setData(uri);
            // FLAG_IMMUTABLE stops the system from filling in or changing the intent;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
            PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(openPendingIntent);
            // Close intents differ only in their extra, so each notification's id is its request
            // code: otherwise all notes would share one PendingIntent, holding the latest id.
            intent = new Intent(context, SingleTaskActivity.class);
            intent.setAction("CloseNotification");
            intent.putExtra("NotificationId", notificationId);
            PendingIntent closePendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String closeBtnTxt = context.getString(R.string.close_notification);
            NotificationCompat.Action action = new NotificationCompat.Action(0, closeBtnTxt, closePendingIntent);
            builder.addAction(action);
            // An ongoing notification cannot be swiped away, so the close action is how the user
            // removes it.
            builder.setOngoing(true);
        }

        Notification notification = builder.build();
        // notify with an id already on screen updates that notification instead of adding a second
        // one.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Arms or cancels a daily broadcast to AutoBackupReceiver, and turns DeviceBootReceiver on or
     * off to match. It acts only when the wanted state differs from the "AutoBackupStarted"
     * preference, or when the alarm is wanted but no matching PendingIntent exists. Example: after
     * a reboot the alarm is gone, so FLAG_NO_CREATE returns null and the alarm is set again.
     */
    public static void scheduleAutoBackup(Context context, boolean afterBoot) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Passing afterBoot=true treats the alarm as not yet started. When the alarm is enabled it is
        // then always re-armed, and the boot receiver is left as it is.
        boolean autoBackupStarted = pref.getBoolean("AutoBackupStarted", false) && ! afterBoot;
        // The alarm is wanted when auto backup is on (default true) or the trash auto-delete
        // period is above zero (default "7"). The non-short-circuit | means parseInt always runs,
        // so a non-numeric value throws here.
        boolean autoBackupEnabled = pref.getBoolean("AutoBackup", true)
                | (Integer.parseInt(pref.getString("AutoDeleteFilesFromTrash", "7")) > 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AutoBackupReceiver.class);

        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, which turns this call
        // into an existence check for an alarm intent this app has already made.
        boolean alreadyScheduled = (PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
        if (autoBackupEnabled != autoBackupStarted || (autoBackupEnabled && !alreadyScheduled)) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0, intent, PendingIntent.FLAG_IMMUTABLE);
            if (autoBackupEnabled) {
                // Daily at 03:00, starting tomorrow
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getDefault());
                long now = System.currentTimeMillis();
                cal.setTimeInMillis(now);
                cal.set(Calendar.HOUR_OF_DAY, 3);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.add(Calendar.HOUR, 24);
                // RTC does not wake the device, so the broadcast arrives at the first wake after
                // the time; setRepeating is inexact on modern Android, so the daily time can
                // drift.
                alarmManager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            } else
                alarmManager.cancel(pendingIntent);
            // During boot the boot receiver is running, so its enabled state is left as it is;
            // otherwise it is enabled only while the alarm is wanted, so it can re-arm the alarm
            // after a restart.
            if (!afterBoot) {
                ComponentName receiver = new ComponentName(context, DeviceBootReceiver.class);
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver,
                        autoBackupEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            // Stores the state just applied, so the next call can see whether anything changed.
            pref.edit().putBoolean("AutoBackupStarted", autoBackupEnabled).apply();
        }
    }

    /**
     * A null text shows the note_only_warning toast and leaves the clipboard untouched; otherwise
     * it copies the text and confirms with a toast.
     */
    public static void copyToClipboard(Context context, String text) {
        int messageId;
        if (text == null) {
            messageId = R.string.note_only_warning;
        } else {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
            cm.setText(text);
            messageId = R.string.note_copied_to_clipboard;
        }
        DialogUtils.showToast(context, context.getString(messageId), Toast.LENGTH_SHORT);
    }

    public static void renameNote(final Context context, final FileEntry entry, final String newFileName, final NoteActionListener flistener) {
        App app = (App) context.getApplicationContext();
        if (newFileName.isEmpty())
            return;
        // The name is decoded first so that, for a locked entry, the base name and extension come
        // from the readable name and not from the encrypted one.
        String[] nameParts = FileUtils.splitName(FileCrypto.decodeName(entry.getName(), entry.isDirectory()), entry.isDirectory());
        if (newFileName.equals(nameParts[0]))
            return;
        String newName = newFileName + nameParts[1];
        // Inside a locked entry the readable new name is encrypted again and given the ".locked"
        // suffix, so it still passes isLocked.
        if (isLocked(entry)) {
            newName = FileCrypto.encryptString(newName) + ".locked";
        }
        // Captured before renaming because the relative path changes afterwards; updateReferences
        // uses it to find stored references to the old path.
        String oldName = FileUtils.getRelativePath(entry, app.dbRoot);
        if (FileUtils.rename(context, entry, newName)) {
            FileListFragment fragment = (FileListFragment) flistener;
            ListView lv = fragment.getCurrentListView();
            Comparator<BackupListAdapter.FileItem> comparator = fragment.comparator;
            ArrayAdapter<BackupListAdapter.FileItem> adapter = (ArrayAdapter<BackupListAdapter.FileItem>) lv.getAdapter();
            BackupListAdapter.FileItem listItem = null;
            // Finds the row by object identity, so this works only when the adapter holds the same
            // FileEntry instance that was renamed.
            for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
                BackupListAdapter.FileItem item = (BackupListAdapter.FileItem) lv.getAdapter().getItem(i);
                if (item.file == entry) {
                    listItem = item;
                    break;
                }
            }
            if (listItem != null) {
                // Clearing name and sizeText and looking up the companion again makes splitName
                // rebuild the display fields from the new file name before the list is sorted.
                listItem.isEncrypted = isLocked(listItem.file);
                listItem.name = null;
                listItem.sizeText = null;
                listItem.infoFile = FileUtils.findCompanion(listItem.file, false);
                listItem.splitName();
                // The new name can change the row's place in the current sort order, so the
                // adapter is sorted again before it is redrawn.
                adapter.sort(comparator);
                adapter.getPosition(listItem);
                adapter.notifyDataSetChanged();
            }
            app.updateReferences(context, entry, oldName);
            markBackupNeeded(context);
            // Renaming a folder changes the paths of everything inside it, so every page is
            // refreshed, but only when the context is MainActivity.
            if (entry.isDirectory()) {
                if (context instanceof MainActivity) {
                    MainActivity main = (MainActivity) context;
                    FileListFragment flist = (FileListFragment) main.currentFragment;
                    flist.refreshAllPages();
                }
            }
        }
    }

    /**
     * Creates a subfolder and returns whether it worked, showing a toast on each failure. dir must
     * be an existing directory. Inside a locked folder the name is encrypted and given ".locked".
     * An existing entry with the same stored name counts as a failure and is not reused.
     */
    public static boolean createFolder(Context context, FileEntry dir, String name) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            DialogUtils.showToast(context,
                    context.getString(R.string.unable_to_create_folder), Toast.LENGTH_SHORT);
            return false;
        }
        if (isLocked(dir)) {
            name = FileCrypto.encryptString(name) + ".locked";
        }
        if (dir.findFile(name) != null || dir.createDirectory(name) == null) {
            DialogUtils.showToast(context,
                    context.getString(R.string.unable_to_create_folder), Toast.LENGTH_SHORT);
            return false;
        }
        markBackupNeeded(context);
        return true;
    }

    /**
     * Sets the "NeedBackup" preference that createBackupZip clears, then refreshes all widgets.
     */
    public static void markBackupNeeded(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("NeedBackup", true).apply();
        WidgetUtils.updateAllWidgets(context);
    }

    /**
     * From Android R on it always returns false. On M through Q it returns false and asks for
     * WRITE_EXTERNAL_STORAGE when it is missing; the answer arrives later in the activity's
     * permission callback with request code 101. Below M it returns true.
     */
    public static boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(activity, permissions, 101);
                return false;
            }
        }
        return true;
    }

    /**
     * Zips the whole from folder into a new archive in to, named with the current local time. It
     * then calls buildLimitedAdapter with the "MaxStoredBackups" preference (default 10) and
     * clears "NeedBackup". It returns true only on that path: a null, empty or non-directory
     * source returns false and writes nothing.
     */
    public static boolean createBackupZip(
            Context context, FileEntry from, FileEntry to) {
        ContentResolver contentResolver = context.getContentResolver();
        if (from == null)
            return false;
        FileEntry zipFile = null;
        try {
            // The emptiness check lists the whole folder, so an empty notes folder never produces
            // an archive and the backup flag stays set.
            if (from.isDirectory() && from.listFiles().length != 0) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // The fixed-width, most-significant-first pattern makes archive names sort in time
                // order as plain text.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
                // findBackupFolder creates the backup folder under the configured backup path when
                // it does not exist yet.
                if (!to.exists()) {
                    findBackupFolder(context);
                }
                zipFile = to.createFile("application/zip", df.format(new Date()));
                OutputStream os = contentResolver.openOutputStream(zipFile.getUri());
                // The nested finally blocks close the zip stream, which writes the central
                // directory, before the underlying output stream, even when zipping throws.
                try {
                    ZipOutputStream zos = new ZipOutputStream(os);
                    try {
                        FileUtils.zipFolder(contentResolver, "", zos, from);
                    } finally {
                        zos.close();
                    }
                } finally {
                    os.close();
                }
                BackupListAdapter.buildLimitedAdapter(context, null,
                        to, to, "",
                        Integer.parseInt(pref.getString("MaxStoredBackups", "10")),
                        new BackupListAdapter.DirsFirstNameOrder(), 0);
                // Cleared only after the archive and the limit step have both succeeded, so a
                // failed run leaves the backup still pending.
                pref.edit().putBoolean("NeedBackup", false).apply();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written archive, so a failure leaves no broken zip among the
            // backups.
            if (zipFile != null)
                zipFile.delete();
        }
        return false;
    }

    /**
     * Returns the "trash" folder under the app's external files directory, or under internal
     * storage when external is missing or not writable, creating it when needed.
     */
    public static FileEntry getTrashFolder(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        File dir = externalFilesDir == null || !externalFilesDir.canWrite() ? context.getFilesDir() : externalFilesDir;
        File trashDir = new File(dir, "trash");
        if (!trashDir.exists()) {
            trashDir.mkdirs();
        }
        return FileEntry.fromFile(trashDir);
    }

    /**
     * Maps the stored name to a built-in family: "Sans" (also the default) gives sans-serif,
     * "Serif" gives serif, and any other value gives monospace.
     */
    public static Typeface loadTypeface(SharedPreferences preferences, String key) {
        String name = preferences.getString(key, "Sans");
        if (name.equals("Sans")) {
            return Typeface.SANS_SERIF;
        }
        if (name.equals("Serif")) {
            return Typeface.SERIF;
        }
        return Typeface.MONOSPACE;
    }

    /**
     * Flags a backup before the deletion is tried, so the flag is set even when it fails. On
     * success it shows a deleted or moved-to-trash toast and calls listener with a null view, so a
     * listener here must not use its argument.
     */
    public final void removeNote(Context context, FileEntry entry, boolean forceDelete, View.OnClickListener listener) {
        markBackupNeeded(context);
        // A failed delete has shown its own toast
        if (!deleteOrTrash(entry, forceDelete))
            return;
        DialogUtils.showToast(context,
                context.getString(forceDelete ? R.string.file_deleted : R.string.file_moved_to_trash), Toast.LENGTH_SHORT);
        if (listener != null) {
            listener.onClick(null);
        }
    }

    /**
     * Switches the notes root: the path and root are stored, the navigation history becomes a list
     * holding only the new root, and settings and labels are reloaded from that root's ini file.
     */
    public final void setDbRoot(FileEntry root, String path) {
        dbPath = path;
        dbRoot = root;
        dbRootHistory.clear();
        dbRootHistory.add(dbRoot);
        loadSettings();
    }

    /**
     * The "CurrentDir" preference holds a path relative to dbRoot; the empty default resolves
     * through findByPath from the root.
     */
    public final FileEntry getCurrentDir() {
        final String dirStr = prefs.getString("CurrentDir", "");
        return FileUtils.findByPath(dbRoot, dirStr);
    }

    /**
     * Runs once per install on Android below R: as soon as "BackupPlace" exists it returns false.
     * Otherwise, when shared storage is writable, it creates NotepadBackups there and stores
     * "custom" with that path, so getBackupRootPath takes its default branch and reads
     * "BackupPath". It returns true only when the folder exists afterwards.
     */
    public final boolean useCustomBackupFolder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return false;
        if (prefs.contains("BackupPlace"))
            return false;
        File externalStorageDir = Environment.getExternalStorageDirectory();
        if (externalStorageDir != null) {
            if (externalStorageDir.canWrite()) {
                File backupsDir = new File(externalStorageDir, "NotepadBackups");
                if (!backupsDir.exists())
                    backupsDir.mkdirs();
                if (backupsDir.exists() && backupsDir.isDirectory()) {
                    prefs.edit().putString("BackupPlace", "custom").apply();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("BackupPath", backupsDir.getPath());
                    editor.commit();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With forceDelete it deletes the entry, and its companion file only after success. Otherwise
     * it renames the entry by inserting "_DEL_" and the epoch seconds before the extension, then
     * moves it and its companion into the trash and pairs them again. Example: "note.txt" at
     * 123456789 seconds becomes "note_DEL_123456789.txt". It returns false for null input or a
     * failed step, and toasts on failure.
     */
    public final boolean deleteOrTrash(FileEntry entry, boolean forceDelete) {
        final FileEntry entryToDelete = entry;
        if (entryToDelete == null) {
            return false;
        }
        String storedName = entryToDelete.getName();
        String nameParts[] = FileUtils.splitFileName(entryToDelete);

        // Looked up before anything changes, so the companion can be found next to the entry under
        // its original name.
        FileEntry auxEntry = FileUtils.findCompanion(entryToDelete, false);

        if (forceDelete) {
            boolean result = entryToDelete.delete();
            if (result) {
                if(auxEntry != null) {
                    auxEntry.delete();
                }
            } else {
                DialogUtils.showToast(this, getString(R.string.сannot_delete_file), Toast.LENGTH_SHORT);
            }
            return result;
        }

        String nameInTrash;
        // When keys are available, the readable name gets the suffix and is then encrypted again,
        // so the trashed name stays encrypted. Without keys the suffix is inserted into the stored
        // encrypted name as it is split by splitFileName.
        if (isLocked(entryToDelete) && !FileCrypto.isLocked()) {
            // replace removes every ".locked" occurrence, leaving only the encrypted part for
            // decryption.
            String origName = storedName.replace(".locked", "");
            String decryptedName = FileCrypto.decryptString(origName);
            String[] decryptedParts = FileUtils.splitName(decryptedName, entryToDelete.isDirectory());
            nameInTrash = decryptedParts[0] + "_DEL_" + ((int) (new Date().getTime() / 1000L)) + decryptedParts[1];
            String encryptedName = FileCrypto.encryptString(nameInTrash);
            nameInTrash = encryptedName + ".locked";
        } else {
            nameInTrash = nameParts[0] + "_DEL_" + ((int) (new Date().getTime() / 1000L)) + nameParts[1];
        }
        entryToDelete.renameTo(nameInTrash);
        // The entry has already been renamed in place, so moveToFolder carries the trash name
        // across to the trash folder.
        FileEntry trashedNoteEntry = FileUtils.moveToFolder(this, entryToDelete, trashFolder);
        if (trashedNoteEntry != null) {
            FileUtils.pairFiles(trashedNoteEntry,
                    FileUtils.moveToFolder(this, auxEntry, trashFolder));
            return true;
        } else {
            // Puts the original name back when the move fails, so the entry is not left in place
            // with a "_DEL_" name.
            entryToDelete.renameTo(storedName);
            DialogUtils.showToast(this, getString(R.string.сannot_delete_file), Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Reads ".notepad.ini" from the notes root into a new Properties object. With no root or no
     * file, settings are empty and the timestamp is 0. A read error is logged, and whatever was
     * loaded before it is kept. The labels are parsed into a new set and swapped in only when
     * parsing is done.
     */
    public final void loadSettings() {
        final FileEntry root = dbRoot;
        FileEntry entry = (root == null) ? null : root.findFile(".notepad.ini");
        Properties prop = new Properties();
        if (entry != null) {
            InputStream is = FileUtils.openInputStream(this, entry);
            try {
                prop.load(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        settings = prop;
        // The timestamp stays paired with the Properties just loaded, so a later check against the
        // file can spot outside changes.
        settingsLastModified = (entry == null) ? 0 : entry.lastModified();
        encryptedPassword = settings.getProperty("EncrypedPassword", "");

        TreeSet<String> loadedLabels = new TreeSet<>();
        LabelsFragment.parseLabels(settings, loadedLabels);
        labels = loadedLabels;
    }

    /**
     * Reloads the palette, with variant 9 in night mode and 5 otherwise, and the colour indexes,
     * then empties every cached icon so it is drawn again in the new colours. It runs in onCreate
     * and again after each configuration change, such as switching between day and night.
     */
    public final void applyThemeSettings() {
        folderColors = ColorPalette.getColors(
                ThemeHelper.isNightModeActive(this) ? 9 : 5);
        defaultFolderColor = prefs.getInt("DefFolderColor", 13);
        themeAccentColor = prefs.getInt("ThemeAccentColor", 5);
        defaultIconColor = 17;
        cachedFolderIcon = null;
        cachedMarkdownIcon = null;
        cachedLockIcon = null;
        cachedFileIcon = null;
        cachedImageIcon = null;
        cachedNoteIcon = null;
        cachedZipIcon = null;
        cachedArchiveIcon = null;
    }

    /**
     * Loads both size ratios (default 0.8) and turns them into sizes at 18 units per 1.0 of ratio;
     * typefaces come from the "listTypeFace" and "noteTypeFace" keys through loadTypeface.
     */
    public final void loadFontSettings() {
        listFontSizeRatio = prefs.getFloat("listFontSizeRatio", 0.8F);
        noteFontSizeRatio = prefs.getFloat("noteFontSizeRatio", 0.8F);
        listFontSize = App.listFontSizeRatio * 18.0F;
        noteFontSize = App.noteFontSizeRatio * 18.0F;
        listTypeface = loadTypeface(prefs, "listTypeFace");
        noteTypeface = loadTypeface(prefs, "noteTypeFace");
    }

    /**
     * Order matters here: prefs must be set before the roots are resolved, the custom backup
     * folder chosen before the backup root, themes registered before one is looked up, and
     * systemLocale captured before applyLocale uses it.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        // se chargent les préférences (settings)
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration configuration = getResources().getConfiguration();
        screenSizeLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        screenDensityDpi = getResources().getDisplayMetrics().densityDpi;

        // With no activity there is no move prompt: a first resolve sets the root directly, and a
        // failure only shows a toast; initStorage tries again later with an activity.
        resolveDbRoot(null, false);
        // The cast requires getTrashFolder to return a TrashStorageFile for the trash directory.
        trashFolder = (TrashStorageFile) getTrashFolder(this);
        rootFolders = new ArrayList<>();
        rootFolders.add(trashFolder);
        useCustomBackupFolder();
        resolveBackupRoot(null);

        // Called again because when no root was found setDbRoot never ran; with a null root this
        // still gives an empty settings object rather than null.
        loadSettings();

        // The registry is static, so it is emptied before the themes are registered again; it then
        // holds exactly 320 themes, 20 primaries for each of 16 accents, keyed
        // "<primary>_<accent>".
        ThemeHelper.themes.clear();
        ThemeHelper.currentTheme = null;

        ThemeHelper.registerTheme("red_red", R.style.Red_Red);
        ThemeHelper.registerTheme("pink_red", R.style.Pink_Red);
        ThemeHelper.registerTheme("purple_red", R.style.Purple_Red);
        ThemeHelper.registerTheme("deeppurple_red", R.style.DeepPurple_Red);
        ThemeHelper.registerTheme("indigo_red", R.style.Indigo_Red);
        ThemeHelper.registerTheme("blue_red", R.style.Blue_Red);
        ThemeHelper.registerTheme("lightblue_red", R.style.LightBlue_Red);
        ThemeHelper.registerTheme("cyan_red", R.style.Cyan_Red);
        ThemeHelper.registerTheme("teal_red", R.style.Teal_Red);
        ThemeHelper.registerTheme("green_red", R.style.Green_Red);
        ThemeHelper.registerTheme("lightgreen_red", R.style.LightGreen_Red);
        ThemeHelper.registerTheme("lime_red", R.style.Lime_Red);
        ThemeHelper.registerTheme("yellow_red", R.style.Yellow_Red);
        ThemeHelper.registerTheme("amber_red", R.style.Amber_Red);
        ThemeHelper.registerTheme("orange_red", R.style.Orange_Red);
        ThemeHelper.registerTheme("deeporange_red", R.style.DeepOrange_Red);
        ThemeHelper.registerTheme("brown_red", R.style.Brown_Red);
        ThemeHelper.registerTheme("gray_red", R.style.Gray_Red);
        ThemeHelper.registerTheme("bluegray_red", R.style.BlueGray_Red);
        ThemeHelper.registerTheme("white_red", R.style.White_Red);

        ThemeHelper.registerTheme("red_pink", R.style.Red_Pink);
        ThemeHelper.registerTheme("pink_pink", R.style.Pink_Pink);
        ThemeHelper.registerTheme("purple_pink", R.style.Purple_Pink);
        ThemeHelper.registerTheme("deeppurple_pink", R.style.DeepPurple_Pink);
        ThemeHelper.registerTheme("indigo_pink", R.style.Indigo_Pink);
        ThemeHelper.registerTheme("blue_pink", R.style.Blue_Pink);
        ThemeHelper.registerTheme("lightblue_pink", R.style.LightBlue_Pink);
        ThemeHelper.registerTheme("cyan_pink", R.style.Cyan_Pink);
        ThemeHelper.registerTheme("teal_pink", R.style.Teal_Pink);
        ThemeHelper.registerTheme("green_pink", R.style.Green_Pink);
        ThemeHelper.registerTheme("lightgreen_pink", R.style.LightGreen_Pink);
        ThemeHelper.registerTheme("lime_pink", R.style.Lime_Pink);
        ThemeHelper.registerTheme("yellow_pink", R.style.Yellow_Pink);
        ThemeHelper.registerTheme("amber_pink", R.style.Amber_Pink);
        ThemeHelper.registerTheme("orange_pink", R.style.Orange_Pink);
        ThemeHelper.registerTheme("deeporange_pink", R.style.DeepOrange_Pink);
        ThemeHelper.registerTheme("brown_pink", R.style.Brown_Pink);
        ThemeHelper.registerTheme("gray_pink", R.style.Gray_Pink);
        ThemeHelper.registerTheme("bluegray_pink", R.style.BlueGray_Pink);
        ThemeHelper.registerTheme("white_pink", R.style.White_Pink);

        ThemeHelper.registerTheme("red_purple", R.style.Red_Purple);
        ThemeHelper.registerTheme("pink_purple", R.style.Pink_Purple);
        ThemeHelper.registerTheme("purple_purple", R.style.Purple_Purple);
        ThemeHelper.registerTheme("deeppurple_purple", R.style.DeepPurple_Purple);
        ThemeHelper.registerTheme("indigo_purple", R.style.Indigo_Purple);
        ThemeHelper.registerTheme("blue_purple", R.style.Blue_Purple);
        ThemeHelper.registerTheme("lightblue_purple", R.style.LightBlue_Purple);
        ThemeHelper.registerTheme("cyan_purple", R.style.Cyan_Purple);
        ThemeHelper.registerTheme("teal_purple", R.style.Teal_Purple);
        ThemeHelper.registerTheme("green_purple", R.style.Green_Purple);
        ThemeHelper.registerTheme("lightgreen_purple", R.style.LightGreen_Purple);
        ThemeHelper.registerTheme("lime_purple", R.style.Lime_Purple);
        ThemeHelper.registerTheme("yellow_purple", R.style.Yellow_Purple);
        ThemeHelper.registerTheme("amber_purple", R.style.Amber_Purple);
        ThemeHelper.registerTheme("orange_purple", R.style.Orange_Purple);
        ThemeHelper.registerTheme("deeporange_purple", R.style.DeepOrange_Purple);
        ThemeHelper.registerTheme("brown_purple", R.style.Brown_Purple);
        ThemeHelper.registerTheme("gray_purple", R.style.Gray_Purple);
        ThemeHelper.registerTheme("bluegray_purple", R.style.BlueGray_Purple);
        ThemeHelper.registerTheme("white_purple", R.style.White_Purple);

        ThemeHelper.registerTheme("red_deeppurple", R.style.Red_DeepPurple);
        ThemeHelper.registerTheme("pink_deeppurple", R.style.Pink_DeepPurple);
        ThemeHelper.registerTheme("purple_deeppurple", R.style.Purple_DeepPurple);
        ThemeHelper.registerTheme("deeppurple_deeppurple", R.style.DeepPurple_DeepPurple);
        ThemeHelper.registerTheme("indigo_deeppurple", R.style.Indigo_DeepPurple);
        ThemeHelper.registerTheme("blue_deeppurple", R.style.Blue_DeepPurple);
        ThemeHelper.registerTheme("lightblue_deeppurple", R.style.LightBlue_DeepPurple);
        ThemeHelper.registerTheme("cyan_deeppurple", R.style.Cyan_DeepPurple);
        ThemeHelper.registerTheme("teal_deeppurple", R.style.Teal_DeepPurple);
        ThemeHelper.registerTheme("green_deeppurple", R.style.Green_DeepPurple);
        ThemeHelper.registerTheme("lightgreen_deeppurple", R.style.LightGreen_DeepPurple);
        ThemeHelper.registerTheme("lime_deeppurple", R.style.Lime_DeepPurple);
        ThemeHelper.registerTheme("yellow_deeppurple", R.style.Yellow_DeepPurple);
        ThemeHelper.registerTheme("amber_deeppurple", R.style.Amber_DeepPurple);
        ThemeHelper.registerTheme("orange_deeppurple", R.style.Orange_DeepPurple);
        ThemeHelper.registerTheme("deeporange_deeppurple", R.style.DeepOrange_DeepPurple);
        ThemeHelper.registerTheme("brown_deeppurple", R.style.Brown_DeepPurple);
        ThemeHelper.registerTheme("gray_deeppurple", R.style.Gray_DeepPurple);
        ThemeHelper.registerTheme("bluegray_deeppurple", R.style.BlueGray_DeepPurple);
        ThemeHelper.registerTheme("white_deeppurple", R.style.White_DeepPurple);

        ThemeHelper.registerTheme("red_indigo", R.style.Red_Indigo);
        ThemeHelper.registerTheme("pink_indigo", R.style.Pink_Indigo);
        ThemeHelper.registerTheme("purple_indigo", R.style.Purple_Indigo);
        ThemeHelper.registerTheme("deeppurple_indigo", R.style.DeepPurple_Indigo);
        ThemeHelper.registerTheme("indigo_indigo", R.style.Indigo_Indigo);
        ThemeHelper.registerTheme("blue_indigo", R.style.Blue_Indigo);
        ThemeHelper.registerTheme("lightblue_indigo", R.style.LightBlue_Indigo);
        ThemeHelper.registerTheme("cyan_indigo", R.style.Cyan_Indigo);
        ThemeHelper.registerTheme("teal_indigo", R.style.Teal_Indigo);
        ThemeHelper.registerTheme("green_indigo", R.style.Green_Indigo);
        ThemeHelper.registerTheme("lightgreen_indigo", R.style.LightGreen_Indigo);
        ThemeHelper.registerTheme("lime_indigo", R.style.Lime_Indigo);
        ThemeHelper.registerTheme("yellow_indigo", R.style.Yellow_Indigo);
        ThemeHelper.registerTheme("amber_indigo", R.style.Amber_Indigo);
        ThemeHelper.registerTheme("orange_indigo", R.style.Orange_Indigo);
        ThemeHelper.registerTheme("deeporange_indigo", R.style.DeepOrange_Indigo);
        ThemeHelper.registerTheme("brown_indigo", R.style.Brown_Indigo);
        ThemeHelper.registerTheme("gray_indigo", R.style.Gray_Indigo);
        ThemeHelper.registerTheme("bluegray_indigo", R.style.BlueGray_Indigo);
        ThemeHelper.registerTheme("white_indigo", R.style.White_Indigo);

        ThemeHelper.registerTheme("red_blue", R.style.Red_Blue);
        ThemeHelper.registerTheme("pink_blue", R.style.Pink_Blue);
        ThemeHelper.registerTheme("purple_blue", R.style.Purple_Blue);
        ThemeHelper.registerTheme("deeppurple_blue", R.style.DeepPurple_Blue);
        ThemeHelper.registerTheme("indigo_blue", R.style.Indigo_Blue);
        ThemeHelper.registerTheme("blue_blue", R.style.Blue_Blue);
        ThemeHelper.registerTheme("lightblue_blue", R.style.LightBlue_Blue);
        ThemeHelper.registerTheme("cyan_blue", R.style.Cyan_Blue);
        ThemeHelper.registerTheme("teal_blue", R.style.Teal_Blue);
        ThemeHelper.registerTheme("green_blue", R.style.Green_Blue);
        ThemeHelper.registerTheme("lightgreen_blue", R.style.LightGreen_Blue);
        ThemeHelper.registerTheme("lime_blue", R.style.Lime_Blue);
        ThemeHelper.registerTheme("yellow_blue", R.style.Yellow_Blue);
        ThemeHelper.registerTheme("amber_blue", R.style.Amber_Blue);
        ThemeHelper.registerTheme("orange_blue", R.style.Orange_Blue);
        ThemeHelper.registerTheme("deeporange_blue", R.style.DeepOrange_Blue);
        ThemeHelper.registerTheme("brown_blue", R.style.Brown_Blue);
        ThemeHelper.registerTheme("gray_blue", R.style.Gray_Blue);
        ThemeHelper.registerTheme("bluegray_blue", R.style.BlueGray_Blue);
        ThemeHelper.registerTheme("white_blue", R.style.White_Blue);

        ThemeHelper.registerTheme("red_lightblue", R.style.Red_LightBlue);
        ThemeHelper.registerTheme("pink_lightblue", R.style.Pink_LightBlue);
        ThemeHelper.registerTheme("purple_lightblue", R.style.Purple_LightBlue);
        ThemeHelper.registerTheme("deeppurple_lightblue", R.style.DeepPurple_LightBlue);
        ThemeHelper.registerTheme("indigo_lightblue", R.style.Indigo_LightBlue);
        ThemeHelper.registerTheme("blue_lightblue", R.style.Blue_LightBlue);
        ThemeHelper.registerTheme("lightblue_lightblue", R.style.LightBlue_LightBlue);
        ThemeHelper.registerTheme("cyan_lightblue", R.style.Cyan_LightBlue);
        ThemeHelper.registerTheme("teal_lightblue", R.style.Teal_LightBlue);
        ThemeHelper.registerTheme("green_lightblue", R.style.Green_LightBlue);
        ThemeHelper.registerTheme("lightgreen_lightblue", R.style.LightGreen_LightBlue);
        ThemeHelper.registerTheme("lime_lightblue", R.style.Lime_LightBlue);
        ThemeHelper.registerTheme("yellow_lightblue", R.style.Yellow_LightBlue);
        ThemeHelper.registerTheme("amber_lightblue", R.style.Amber_LightBlue);
        ThemeHelper.registerTheme("orange_lightblue", R.style.Orange_LightBlue);
        ThemeHelper.registerTheme("deeporange_lightblue", R.style.DeepOrange_LightBlue);
        ThemeHelper.registerTheme("brown_lightblue", R.style.Brown_LightBlue);
        ThemeHelper.registerTheme("gray_lightblue", R.style.Gray_LightBlue);
        ThemeHelper.registerTheme("bluegray_lightblue", R.style.BlueGray_LightBlue);
        ThemeHelper.registerTheme("white_lightblue", R.style.White_LightBlue);

        ThemeHelper.registerTheme("red_cyan", R.style.Red_Cyan);
        ThemeHelper.registerTheme("pink_cyan", R.style.Pink_Cyan);
        ThemeHelper.registerTheme("purple_cyan", R.style.Purple_Cyan);
        ThemeHelper.registerTheme("deeppurple_cyan", R.style.DeepPurple_Cyan);
        ThemeHelper.registerTheme("indigo_cyan", R.style.Indigo_Cyan);
        ThemeHelper.registerTheme("blue_cyan", R.style.Blue_Cyan);
        ThemeHelper.registerTheme("lightblue_cyan", R.style.LightBlue_Cyan);
        ThemeHelper.registerTheme("cyan_cyan", R.style.Cyan_Cyan);
        ThemeHelper.registerTheme("teal_cyan", R.style.Teal_Cyan);
        ThemeHelper.registerTheme("green_cyan", R.style.Green_Cyan);
        ThemeHelper.registerTheme("lightgreen_cyan", R.style.LightGreen_Cyan);
        ThemeHelper.registerTheme("lime_cyan", R.style.Lime_Cyan);
        ThemeHelper.registerTheme("yellow_cyan", R.style.Yellow_Cyan);
        ThemeHelper.registerTheme("amber_cyan", R.style.Amber_Cyan);
        ThemeHelper.registerTheme("orange_cyan", R.style.Orange_Cyan);
        ThemeHelper.registerTheme("deeporange_cyan", R.style.DeepOrange_Cyan);
        ThemeHelper.registerTheme("brown_cyan", R.style.Brown_Cyan);
        ThemeHelper.registerTheme("gray_cyan", R.style.Gray_Cyan);
        ThemeHelper.registerTheme("bluegray_cyan", R.style.BlueGray_Cyan);
        ThemeHelper.registerTheme("white_cyan", R.style.White_Cyan);

        ThemeHelper.registerTheme("red_teal", R.style.Red_Teal);
        ThemeHelper.registerTheme("pink_teal", R.style.Pink_Teal);
        ThemeHelper.registerTheme("purple_teal", R.style.Purple_Teal);
        ThemeHelper.registerTheme("deeppurple_teal", R.style.DeepPurple_Teal);
        ThemeHelper.registerTheme("indigo_teal", R.style.Indigo_Teal);
        ThemeHelper.registerTheme("blue_teal", R.style.Blue_Teal);
        ThemeHelper.registerTheme("lightblue_teal", R.style.LightBlue_Teal);
        ThemeHelper.registerTheme("cyan_teal", R.style.Cyan_Teal);
        ThemeHelper.registerTheme("teal_teal", R.style.Teal_Teal);
        ThemeHelper.registerTheme("green_teal", R.style.Green_Teal);
        ThemeHelper.registerTheme("lightgreen_teal", R.style.LightGreen_Teal);
        ThemeHelper.registerTheme("lime_teal", R.style.Lime_Teal);
        ThemeHelper.registerTheme("yellow_teal", R.style.Yellow_Teal);
        ThemeHelper.registerTheme("amber_teal", R.style.Amber_Teal);
        ThemeHelper.registerTheme("orange_teal", R.style.Orange_Teal);
        ThemeHelper.registerTheme("deeporange_teal", R.style.DeepOrange_Teal);
        ThemeHelper.registerTheme("brown_teal", R.style.Brown_Teal);
        ThemeHelper.registerTheme("gray_teal", R.style.Gray_Teal);
        ThemeHelper.registerTheme("bluegray_teal", R.style.BlueGray_Teal);
        ThemeHelper.registerTheme("white_teal", R.style.White_Teal);

        ThemeHelper.registerTheme("red_green", R.style.Red_Green);
        ThemeHelper.registerTheme("pink_green", R.style.Pink_Green);
        ThemeHelper.registerTheme("purple_green", R.style.Purple_Green);
        ThemeHelper.registerTheme("deeppurple_green", R.style.DeepPurple_Green);
        ThemeHelper.registerTheme("indigo_green", R.style.Indigo_Green);
        ThemeHelper.registerTheme("blue_green", R.style.Blue_Green);
        ThemeHelper.registerTheme("lightblue_green", R.style.LightBlue_Green);
        ThemeHelper.registerTheme("cyan_green", R.style.Cyan_Green);
        ThemeHelper.registerTheme("teal_green", R.style.Teal_Green);
        ThemeHelper.registerTheme("green_green", R.style.Green_Green);
        ThemeHelper.registerTheme("lightgreen_green", R.style.LightGreen_Green);
        ThemeHelper.registerTheme("lime_green", R.style.Lime_Green);
        ThemeHelper.registerTheme("yellow_green", R.style.Yellow_Green);
        ThemeHelper.registerTheme("amber_green", R.style.Amber_Green);
        ThemeHelper.registerTheme("orange_green", R.style.Orange_Green);
        ThemeHelper.registerTheme("deeporange_green", R.style.DeepOrange_Green);
        ThemeHelper.registerTheme("brown_green", R.style.Brown_Green);
        ThemeHelper.registerTheme("gray_green", R.style.Gray_Green);
        ThemeHelper.registerTheme("bluegray_green", R.style.BlueGray_Green);
        ThemeHelper.registerTheme("white_green", R.style.White_Green);

        ThemeHelper.registerTheme("red_lightgreen", R.style.Red_LightGreen);
        ThemeHelper.registerTheme("pink_lightgreen", R.style.Pink_LightGreen);
        ThemeHelper.registerTheme("purple_lightgreen", R.style.Purple_LightGreen);
        ThemeHelper.registerTheme("deeppurple_lightgreen", R.style.DeepPurple_LightGreen);
        ThemeHelper.registerTheme("indigo_lightgreen", R.style.Indigo_LightGreen);
        ThemeHelper.registerTheme("blue_lightgreen", R.style.Blue_LightGreen);
        ThemeHelper.registerTheme("lightblue_lightgreen", R.style.LightBlue_LightGreen);
        ThemeHelper.registerTheme("cyan_lightgreen", R.style.Cyan_LightGreen);
        ThemeHelper.registerTheme("teal_lightgreen", R.style.Teal_LightGreen);
        ThemeHelper.registerTheme("green_lightgreen", R.style.Green_LightGreen);
        ThemeHelper.registerTheme("lightgreen_lightgreen", R.style.LightGreen_LightGreen);
        ThemeHelper.registerTheme("lime_lightgreen", R.style.Lime_LightGreen);
        ThemeHelper.registerTheme("yellow_lightgreen", R.style.Yellow_LightGreen);
        ThemeHelper.registerTheme("amber_lightgreen", R.style.Amber_LightGreen);
        ThemeHelper.registerTheme("orange_lightgreen", R.style.Orange_LightGreen);
        ThemeHelper.registerTheme("deeporange_lightgreen", R.style.DeepOrange_LightGreen);
        ThemeHelper.registerTheme("brown_lightgreen", R.style.Brown_LightGreen);
        ThemeHelper.registerTheme("gray_lightgreen", R.style.Gray_LightGreen);
        ThemeHelper.registerTheme("bluegray_lightgreen", R.style.BlueGray_LightGreen);
        ThemeHelper.registerTheme("white_lightgreen", R.style.White_LightGreen);

        ThemeHelper.registerTheme("red_lime", R.style.Red_Lime);
        ThemeHelper.registerTheme("pink_lime", R.style.Pink_Lime);
        ThemeHelper.registerTheme("purple_lime", R.style.Purple_Lime);
        ThemeHelper.registerTheme("deeppurple_lime", R.style.DeepPurple_Lime);
        ThemeHelper.registerTheme("indigo_lime", R.style.Indigo_Lime);
        ThemeHelper.registerTheme("blue_lime", R.style.Blue_Lime);
        ThemeHelper.registerTheme("lightblue_lime", R.style.LightBlue_Lime);
        ThemeHelper.registerTheme("cyan_lime", R.style.Cyan_Lime);
        ThemeHelper.registerTheme("teal_lime", R.style.Teal_Lime);
        ThemeHelper.registerTheme("green_lime", R.style.Green_Lime);
        ThemeHelper.registerTheme("lightgreen_lime", R.style.LightGreen_Lime);
        ThemeHelper.registerTheme("lime_lime", R.style.Lime_Lime);
        ThemeHelper.registerTheme("yellow_lime", R.style.Yellow_Lime);
        ThemeHelper.registerTheme("amber_lime", R.style.Amber_Lime);
        ThemeHelper.registerTheme("orange_lime", R.style.Orange_Lime);
        ThemeHelper.registerTheme("deeporange_lime", R.style.DeepOrange_Lime);
        ThemeHelper.registerTheme("brown_lime", R.style.Brown_Lime);
        ThemeHelper.registerTheme("gray_lime", R.style.Gray_Lime);
        ThemeHelper.registerTheme("bluegray_lime", R.style.BlueGray_Lime);
        ThemeHelper.registerTheme("white_lime", R.style.White_Lime);

        ThemeHelper.registerTheme("red_yellow", R.style.Red_Yellow);
        ThemeHelper.registerTheme("pink_yellow", R.style.Pink_Yellow);
        ThemeHelper.registerTheme("purple_yellow", R.style.Purple_Yellow);
        ThemeHelper.registerTheme("deeppurple_yellow", R.style.DeepPurple_Yellow);
        ThemeHelper.registerTheme("indigo_yellow", R.style.Indigo_Yellow);
        ThemeHelper.registerTheme("blue_yellow", R.style.Blue_Yellow);
        ThemeHelper.registerTheme("lightblue_yellow", R.style.LightBlue_Yellow);
        ThemeHelper.registerTheme("cyan_yellow", R.style.Cyan_Yellow);
        ThemeHelper.registerTheme("teal_yellow", R.style.Teal_Yellow);
        ThemeHelper.registerTheme("green_yellow", R.style.Green_Yellow);
        ThemeHelper.registerTheme("lightgreen_yellow", R.style.LightGreen_Yellow);
        ThemeHelper.registerTheme("lime_yellow", R.style.Lime_Yellow);
        ThemeHelper.registerTheme("yellow_yellow", R.style.Yellow_Yellow);
        ThemeHelper.registerTheme("amber_yellow", R.style.Amber_Yellow);
        ThemeHelper.registerTheme("orange_yellow", R.style.Orange_Yellow);
        ThemeHelper.registerTheme("deeporange_yellow", R.style.DeepOrange_Yellow);
        ThemeHelper.registerTheme("brown_yellow", R.style.Brown_Yellow);
        ThemeHelper.registerTheme("gray_yellow", R.style.Gray_Yellow);
        ThemeHelper.registerTheme("bluegray_yellow", R.style.BlueGray_Yellow);
        ThemeHelper.registerTheme("white_yellow", R.style.White_Yellow);

        ThemeHelper.registerTheme("red_amber", R.style.Red_Amber);
        ThemeHelper.registerTheme("pink_amber", R.style.Pink_Amber);
        ThemeHelper.registerTheme("purple_amber", R.style.Purple_Amber);
        ThemeHelper.registerTheme("deeppurple_amber", R.style.DeepPurple_Amber);
        ThemeHelper.registerTheme("indigo_amber", R.style.Indigo_Amber);
        ThemeHelper.registerTheme("blue_amber", R.style.Blue_Amber);
        ThemeHelper.registerTheme("lightblue_amber", R.style.LightBlue_Amber);
        ThemeHelper.registerTheme("cyan_amber", R.style.Cyan_Amber);
        ThemeHelper.registerTheme("teal_amber", R.style.Teal_Amber);
        ThemeHelper.registerTheme("green_amber", R.style.Green_Amber);
        ThemeHelper.registerTheme("lightgreen_amber", R.style.LightGreen_Amber);
        ThemeHelper.registerTheme("lime_amber", R.style.Lime_Amber);
        ThemeHelper.registerTheme("yellow_amber", R.style.Yellow_Amber);
        ThemeHelper.registerTheme("amber_amber", R.style.Amber_Amber);
        ThemeHelper.registerTheme("orange_amber", R.style.Orange_Amber);
        ThemeHelper.registerTheme("deeporange_amber", R.style.DeepOrange_Amber);
        ThemeHelper.registerTheme("brown_amber", R.style.Brown_Amber);
        ThemeHelper.registerTheme("gray_amber", R.style.Gray_Amber);
        ThemeHelper.registerTheme("bluegray_amber", R.style.BlueGray_Amber);
        ThemeHelper.registerTheme("white_amber", R.style.White_Amber);

        ThemeHelper.registerTheme("red_orange", R.style.Red_Orange);
        ThemeHelper.registerTheme("pink_orange", R.style.Pink_Orange);
        ThemeHelper.registerTheme("purple_orange", R.style.Purple_Orange);
        ThemeHelper.registerTheme("deeppurple_orange", R.style.DeepPurple_Orange);
        ThemeHelper.registerTheme("indigo_orange", R.style.Indigo_Orange);
        ThemeHelper.registerTheme("blue_orange", R.style.Blue_Orange);
        ThemeHelper.registerTheme("lightblue_orange", R.style.LightBlue_Orange);
        ThemeHelper.registerTheme("cyan_orange", R.style.Cyan_Orange);
        ThemeHelper.registerTheme("teal_orange", R.style.Teal_Orange);
        ThemeHelper.registerTheme("green_orange", R.style.Green_Orange);
        ThemeHelper.registerTheme("lightgreen_orange", R.style.LightGreen_Orange);
        ThemeHelper.registerTheme("lime_orange", R.style.Lime_Orange);
        ThemeHelper.registerTheme("yellow_orange", R.style.Yellow_Orange);
        ThemeHelper.registerTheme("amber_orange", R.style.Amber_Orange);
        ThemeHelper.registerTheme("orange_orange", R.style.Orange_Orange);
        ThemeHelper.registerTheme("deeporange_orange", R.style.DeepOrange_Orange);
        ThemeHelper.registerTheme("brown_orange", R.style.Brown_Orange);
        ThemeHelper.registerTheme("gray_orange", R.style.Gray_Orange);
        ThemeHelper.registerTheme("bluegray_orange", R.style.BlueGray_Orange);
        ThemeHelper.registerTheme("white_orange", R.style.White_Orange);

        ThemeHelper.registerTheme("red_deeporange", R.style.Red_DeepOrange);
        ThemeHelper.registerTheme("pink_deeporange", R.style.Pink_DeepOrange);
        ThemeHelper.registerTheme("purple_deeporange", R.style.Purple_DeepOrange);
        ThemeHelper.registerTheme("deeppurple_deeporange", R.style.DeepPurple_DeepOrange);
        ThemeHelper.registerTheme("indigo_deeporange", R.style.Indigo_DeepOrange);
        ThemeHelper.registerTheme("blue_deeporange", R.style.Blue_DeepOrange);
        ThemeHelper.registerTheme("lightblue_deeporange", R.style.LightBlue_DeepOrange);
        ThemeHelper.registerTheme("cyan_deeporange", R.style.Cyan_DeepOrange);
        ThemeHelper.registerTheme("teal_deeporange", R.style.Teal_DeepOrange);
        ThemeHelper.registerTheme("green_deeporange", R.style.Green_DeepOrange);
        ThemeHelper.registerTheme("lightgreen_deeporange", R.style.LightGreen_DeepOrange);
        ThemeHelper.registerTheme("lime_deeporange", R.style.Lime_DeepOrange);
        ThemeHelper.registerTheme("yellow_deeporange", R.style.Yellow_DeepOrange);
        ThemeHelper.registerTheme("amber_deeporange", R.style.Amber_DeepOrange);
        ThemeHelper.registerTheme("orange_deeporange", R.style.Orange_DeepOrange);
        ThemeHelper.registerTheme("deeporange_deeporange", R.style.DeepOrange_DeepOrange);
        ThemeHelper.registerTheme("brown_deeporange", R.style.Brown_DeepOrange);
        ThemeHelper.registerTheme("gray_deeporange", R.style.Gray_DeepOrange);
        ThemeHelper.registerTheme("bluegray_deeporange", R.style.BlueGray_DeepOrange);
        ThemeHelper.registerTheme("white_deeporange", R.style.White_DeepOrange);

        // Migration: when no "AppThemeKey2" is stored, the key is built from the older primary
        // (default 19) and accent (default 5) indexes through ColorPalette.NAMES, lowercased with
        // spaces removed to match the registered keys, and the older values are written back with
        // it.
        String themeKey = prefs.getString("AppThemeKey2", "");
        if (themeKey.isEmpty())
        {
            int themeColorId = prefs.getInt("ThemePrimaryColor", 19);
            int themeAccentColorId = prefs.getInt("ThemeAccentColor", 5);
            int nightMode = Integer.parseInt(prefs.getString("ThemeNightMode", "-1"));
            themeKey = (
                    ColorPalette.NAMES[themeColorId]
                            + "_"
                            + ColorPalette.NAMES[themeAccentColorId]
                            ).toLowerCase().replace(" ","");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AppThemeKey2", themeKey);
            editor.putString("ThemeNightMode", String.valueOf(nightMode));
            editor.putInt("ThemeAccentColor", themeAccentColorId);
            editor.putInt("ThemePrimaryColor", themeColorId);
            editor.apply();
        }

        // Clears the internal cache directory; File.delete removes files and only empty
        // subdirectories, so non-empty subfolders remain.
        File[] files = getCacheDir().listFiles();
        for (File f : files)
            f.delete();


        // After the migration the key is always present, so the "teal_blue" default matters only
        // if the write above has not taken effect.
        themeKey = prefs.getString("AppThemeKey2", "teal_blue");
        ThemeHelper.richTheme = prefs.getBoolean("RichTheme", false);
        ThemeHelper.setDefaultNightMode(Integer.parseInt(prefs.getString("ThemeNightMode", "-1")));
        ThemeHelper.appliedThemeResId = R.style.Teal_Blue;
        // Fallback chain: the stored key first, then the Teal_Blue theme, then the first
        // registered theme, so currentTheme is never null after this block.
        ThemeHelper.currentTheme = ThemeHelper.findTheme(themeKey);
        if (ThemeHelper.currentTheme == null)
        {
            for (ThemeHelper.ThemeInfo theme : ThemeHelper.themes)
                if (theme.resId == R.style.Teal_Blue)
                {
                    ThemeHelper.currentTheme = theme;
                    break;
                }
        }
        if (ThemeHelper.currentTheme == null)
        {
            ThemeHelper.currentTheme = ThemeHelper.themes.get(0);
        }
        ThemeHelper.themeResId = ThemeHelper.currentTheme.resId;

        // The theme is applied before applyThemeSettings, which checks night mode to choose the
        // palette variant.
        ThemeHelper.applyTheme(this);

        applyThemeSettings();

        // Index colours are used only when "CustomColorMode" is "full", which is also the default.
        BitmapUtils.useIndexColor = prefs.getString("CustomColorMode", "full").equals("full");


        BackupListAdapter.useStandardLayout = prefs.getBoolean("centerListIcons", true);
        hideTitle = prefs.getBoolean("hideTitle", false);
        hideTabs = prefs.getBoolean("hideTabs", true);
        disableSwipe = prefs.getBoolean("disableSwipe", false);
        searchImmediate = prefs.getBoolean("search_immediate", true);
        searchCaseSensitive = prefs.getBoolean("search_caseSensitive", false);
        searchUseRegexp = prefs.getBoolean("search_useRegexp", false);
        searchInFileNameOnly = prefs.getBoolean("search_InFileNameOnly", false);
        NoteFragment.markdownEnabled = prefs.getBoolean("useMDToolbar", true);

        // Captured before applyLocale may call Locale.setDefault, so the "default" language option
        // can later go back to the device locale.
        systemLocale = Locale.getDefault();
        applyLocale(this, null);

        loadFontSettings();

        // Crear sistema de canal de notificações
        createNotificationChannel(this);

        // Clears the external cache, or the internal cache again when no external cache exists.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null)
            cacheDir = getCacheDir();
        files = cacheDir.listFiles();
        for (File f : files)
            f.delete();
    }

    /**
     * A configuration change can bring back the system locale and switch day and night, so the
     * locale choice and the palette are applied again.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        systemLocale = Locale.getDefault();
        applyLocale(this, null);
        applyThemeSettings();
    }

    /**
     * The database counts as missing when there is no resolved root.
     */
    public final boolean isDbMissing() {
        return dbRoot == null || dbRootHistory == null;
    }

    /**
     * Retries the roots that onCreate could not resolve, now with an activity that can ask about
     * moving files and show progress.
     */
    public static void initStorage(Activity activity) {
        // Unlike the onCreate call, this passes an activity and ask4move=true, so a root change
        // can prompt the user to move notes and show a progress screen.
        App app = (App) activity.getApplication();
        app.resolveDbRoot(activity, true);
        app.resolveBackupRoot(activity);
    }

    /**
     * Points stored references at the entry's new location after a rename. Every widget preference
     * whose value equals oldPath is rewritten; bookmarks "b0", "b1" and so on are scanned until
     * the first empty one, and only the first match is changed and saved. Example: with
     * b0="a/x.txt", b1="a/y.txt" and oldPath "a/y.txt", b1 gets the new path and the scan stops.
     * The pinned shortcut is updated last.
     */
    public final void updateReferences(Context context, FileEntry entry, String oldPath) {
        FileEntry root = dbRoot;
        // widget
        if (oldPath != null && ! oldPath.isEmpty()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> entries = preferences.getAll();
            Boolean changed = false;
            for (Map.Entry<String, ?> e : entries.entrySet()) {
                String prefKey = e.getKey();
                if (prefKey.startsWith("WIDGET_NOTE_")) {
                    // Widget values are compared as text, so only exact path matches are
                    // rewritten.
                    if (e.getValue().toString().equals(oldPath)) {
                        String newPath = FileUtils.getRelativePath(entry, root);
                        preferences.edit().putString(prefKey, newPath).apply();
                        changed = true;
                    }
                }
            }
            if (changed)
                WidgetUtils.updateAllWidgets(context);
        }

        // bookmarks
        {
            int idx = 0;
            // The scan ends at the first missing index, so a gap in the numbering hides every
            // bookmark after it.
            while (idx < Integer.MAX_VALUE) {
                String bKey = "b" + idx;
                String bookmark = settings.getProperty(bKey, "");
                if (bookmark.isEmpty())
                    break;
                if (bookmark.equals(oldPath)) {
                    String newPath = FileUtils.getRelativePath(entry, dbRoot);
                    settings.setProperty(bKey, newPath);
                    // The ini file is written straight away, so the changed bookmark is kept even
                    // if the app stops later.
                    saveSettings();
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).rebuildBookmarksMenu();
                    }
                    break;
                }
                ++idx;
            }
        }

        // shortcut
        ShortcutHelper.updatePinnedShortcut(context, entry, oldPath);
    }

    /**
     * Writes settings to ".notepad.ini" in dbRoot, creating the file when needed, and records its
     * new modification time, or 0 if writing fails. dbRoot must not be null: it is dereferenced
     * directly.
     */
    public final void saveSettings() {
        final FileEntry root = dbRoot;
        final Properties prop = settings;
        FileEntry entry = root.findFile(".notepad.ini");
        if (entry == null || ! entry.exists())
            entry = root.createFile("*.*", ".notepad.ini");
        OutputStream os = FileUtils.openOutputStream(this, entry);
        long lastModified;
        try {
            try {
                // Properties.store writes the empty comment line and a timestamp line before the
                // keys.
                prop.store(os, "");
            } finally {
                os.close();
            }
            lastModified = entry.lastModified();
        } catch (IOException e) {
            e.printStackTrace();
            lastModified = 0L;
        }

        settingsLastModified = lastModified;
    }

    /**
     * Resolves the notes root from preferences when none is set or the path has changed. An
     * unchanged path just clears the flag and returns without a toast. When the new folder is
     * empty, the old one is not, and an activity is present, the notes are moved by ExportNoteTask
     * on a background thread, after asking if ask4move is true. Otherwise the root switches at
     * once, or is cleared when the folder cannot be found.
     */
    public final void resolveDbRoot(Activity activity, boolean ask4move) {
        final Activity activity_f = activity;
        if (dbPath.isEmpty() || dbPathChanged) {
            final String newPath = App.getDbRootPath(this, prefs);
            if (dbPathChanged && dbPath.equals(newPath)) {
                dbPathChanged = false;
                return;
            }
            // Document-tree URIs need a persisted grant so access survives restarts; a failed
            // grant is ignored, and findNotepadFolder then decides whether the path is usable.
            if (newPath.contains("content://")) {
                ContentResolver cr = getContentResolver();
                try {
                    cr.takePersistableUriPermission(
                            Uri.parse(newPath),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) {
                }
            }
            final FileEntry newRoot = App.findNotepadFolder(this, newPath);
            if (newRoot != null) {
                // With no current root, no activity to show a prompt, or the same place, there is
                // nothing to move and the root switches directly.
                if (dbRoot == null
                        || activity == null
                        || FileUtils.sameLocation(newRoot, dbRoot)) {
                    setDbRoot(newRoot, newPath);
                } else {
                    if (newRoot.listFiles().length == 0 && dbRoot.listFiles().length != 0) {
                        if (ask4move) {
                            DialogUtils.showYesNoDialogRes(activity_f, R.string.attention, R.string.query_move_db_files,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Keys are cleared for both answers, since either one leaves
                                    // the old root behind.
                                    FileCrypto.clearKeys();
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        DialogUtils.startSplash(activity_f);
                                        new Thread(new ExportNoteTask(App.this, activity_f,
                                                newRoot, newPath)).start();
                                    } else
                                        setDbRoot(newRoot, newPath);
                                }
                            });
                        } else {
                            DialogUtils.startSplash(activity_f);
                            new Thread(new ExportNoteTask(App.this, activity_f, newRoot, newPath)).start();
                        }
                    } else {
                        // Moving is offered only when the target is empty and the source is not;
                        // in every other case the root switches without copying.
                        FileCrypto.clearKeys();
                        setDbRoot(newRoot, newPath);
                    }
                }
            } else {
                dbPath = "";
                dbRoot = null;
            }
        }
        // Reached after a switch, a started move or a failure; a started move leaves dbPath at its
        // old non-empty value, so no error toast appears.
        dbPathChanged = false;
        if (dbPath.isEmpty() || dbRoot == null) {
            DialogUtils.showToast(this, getString(R.string.new_db_path_error), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Works like resolveDbRoot for the backup folder. Existing backups are moved only when there
     * is a current backup root, the new folder is empty, an activity is present and the place
     * differs. That move runs on a background thread and deletes the old folder once it is empty.
     */
    public final void resolveBackupRoot(Activity activity) {
        if (backupPath.isEmpty() || backupPathChanged) {
            String newPath = App.getBackupRootPath(this);
            if (backupPathChanged && backupPath.equals(newPath)) {
                backupPathChanged = false;
                return;
            }
            if (newPath.contains("content://")) {
                ContentResolver cr = getContentResolver();
                try {
                    cr.takePersistableUriPermission(
                            Uri.parse(newPath),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) {
                }
            }
            final Activity activity_f = activity;
            final String path = newPath;
            // findBackupFolder reads the path from preferences itself, the same value as newPath.
            final FileEntry root = App.findBackupFolder(this);
            if (root != null) {
                if (backupRoot != null
                        && root.listFiles().length == 0
                        && activity != null
                        && !FileUtils.sameLocation(root, backupRoot)) {
                    DialogUtils.startSplash(activity);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FileUtils.moveFiles(activity_f, App.this.backupRoot, root);
                                if (App.this.backupRoot.listFiles().length == 0)
                                    App.this.backupRoot.delete();
                            } finally {
                                // The progress dialog is dismissed on the UI thread; the root
                                // fields are then switched in the finally block, so they change
                                // even when the move throws.
                                activity_f.runOnUiThread(DialogUtils::dismissProgressDialog);
                                backupPath = path;
                                backupRoot = root;
                                backupRootHistory.clear();
                                backupRootHistory.add(backupRoot);
                            }
                        }
                    }).start();
                } else {
                    backupPath = path;
                    backupRoot = root;
                    backupRootHistory.clear();
                    backupRootHistory.add(backupRoot);
                }
            } else {
                backupPath = "";
                backupRoot = null;
            }
        }
        backupPathChanged = false;
        if (backupPath.isEmpty() || backupRoot == null) {
            DialogUtils.showToast(this, getString(R.string.new_backup_path_error), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Maps the "DatabasePlace" preference to a folder path. "external" (the default) gives the
     * app's external files directory, or internal storage when that is missing or read-only.
     * "external2" gives the second external files directory if there is one. "internal" gives
     * internal storage, and any other value gives "DatabasePath". Example: place "custom" with an
     * empty DatabasePath falls back to the external-or-internal path.
     */
    static public String getDbRootPath(Context context, SharedPreferences prefs) {
        String place = prefs.getString("DatabasePlace", "external");
        File f = context.getExternalFilesDir(null);
        if (f == null || !f.canWrite())
            f = context.getFilesDir();
        String newPath = f.getPath();
        switch (place) {
            case "external":
                break;
            case "external2":
                File[] externalDirs = context.getExternalFilesDirs(null);
                if (externalDirs != null && externalDirs.length > 1 && externalDirs[1] != null) {
                    newPath = externalDirs[1].getPath();
                }
                break;
            case "internal":
                f = context.getFilesDir();
                newPath = f.getPath();
                break;
            default:
                newPath = prefs.getString("DatabasePath", "");
                if (newPath.isEmpty())
                    newPath = f.getPath();
                break;
        }
        return newPath;
    }

    /**
     * Same mapping as getDbRootPath, using the "BackupPlace" and "BackupPath" keys and reading the
     * default preferences itself.
     */
    static public String getBackupRootPath(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String place = prefs.getString("BackupPlace", "external");
        File f = context.getExternalFilesDir(null);
        if (f == null || !f.canWrite())
            f = context.getFilesDir();
        String newPath = f.getPath();
        switch (place) {
            case "external":
                break;
            case "external2":
                File[] externalDirs = context.getExternalFilesDirs(null);
                if (externalDirs != null && externalDirs.length > 1 && externalDirs[1] != null) {
                    newPath = externalDirs[1].getPath();
                }
                break;
            case "internal":
                f = context.getFilesDir();
                newPath = f.getPath();
                break;
            default:
                newPath = prefs.getString("BackupPath", "");
                if (newPath.isEmpty())
                    newPath = f.getPath();
                break;
        }
        return newPath;
    }

    /**
     * Turns a base path into the "Notepad" folder used as the notes root: a path that already ends
     * in a folder named Notepad is used as is, otherwise its Notepad child is found or created.
     * Example: ".../files" becomes ".../files/Notepad". The result is null when the folder cannot
     * be created or is not a writable directory.
     */
    static public FileEntry findNotepadFolder(Context context, String dbPath) {
        String name = "Notepad";
        FileEntry folder = FileUtils.fromPath(context, dbPath);
        if (folder != null && folder.exists() && folder.isDirectory()) {
            if (folder.getName() == null || ! folder.getName().equals(name)) {
                FileEntry subFolder = folder.findFile(name);
                if (subFolder == null)
                    folder = folder.createDirectory(name);
                else
                    folder = subFolder;
            }
            if (folder == null || !folder.isDirectory() || !folder.canWrite())
                folder = null;
        }
        return folder;
    }

    /**
     * Same lookup as findNotepadFolder, but for a "NotepadBackups" folder under the current backup
     * root path.
     */
    static public FileEntry findBackupFolder(Context context) {
        String name = "NotepadBackups";
        String rootPath = App.getBackupRootPath(context);
        FileEntry folder = FileUtils.fromPath(context, rootPath);
        if (folder != null && folder.exists() && folder.isDirectory()) {
            if (folder.getName() == null || !folder.getName().equals(name)) {
                FileEntry subFolder = folder.findFile(name);
                if (subFolder == null)
                    folder = folder.createDirectory(name);
                else
                    folder = subFolder;
            }
            if (folder == null || !folder.isDirectory() || !folder.canWrite())
                folder = null;
        }
        return folder;
    }

    /**
     * Applies the chosen language to context's resources. A null lang reads the "locale"
     * preference, and "default" means the system locale captured in systemLocale. Any other code,
     * such as "de", builds a new Locale. Nothing changes when the locale already matches. Any
     * exception is swallowed, leaving the current locale.
     */
    public final void applyLocale(Context context, String lang) {
        try {
            if (lang == null)
                lang = prefs.getString("locale", "default");
            Locale locale;
            if (lang.equals("default")) {
                locale = systemLocale;
            } else {
                locale = new Locale(lang);
            }
            // systemLocale is null until onCreate sets it, so asking for "default" before then
            // ends here with a failure toast.
            if (locale == null) {
                DialogUtils.showToast(
                        this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
                return;
            }
            Resources resources = context.getResources();
            final Configuration configuration = resources.getConfiguration();
            if (!configuration.locale.equals(locale)) {
                Locale.setDefault(locale);
                configuration.locale = locale;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                // The shared date format is rebuilt so list dates follow the new locale.
                BackupListAdapter.dateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a dialog with the entry's path, then either folder and file counts or, for files, size
     * in bytes (with line, word and character counts for text notes), and the last-modified time.
     * A null entry shows only a toast.
     */
    public final void showProperties(Context context, FileEntry entry) {
        if (entry == null) {
            DialogUtils.showToast(
                    context, context.getString(R.string.file_is_not_created), Toast.LENGTH_SHORT);
            return;
        }
        StringBuilder builder = new StringBuilder();
        String title = getString(R.string.properties);

        builder.append(entry.getUri().getPath());
        builder.append("\n\n");
        if (entry.isDirectory()) {
            builder.append(context.getString(R.string.number_of_subfolders)).append(FileUtils.countSubfolders(entry)).append("\n");
            builder.append(context.getString(R.string.number_of_files)).append(FileUtils.countFiles(entry)).append("\n");
        } else {
            int totalLines;
            int countWords;
            int totalChars;
            if (App.isTextNote(entry)) {
                countWords = NoteFragment.countWords(context, entry);
                // countWords leaves these totals in static fields of NoteFragment, so they must be
                // read right after that call and before any other count runs.
                totalLines = NoteFragment.totalLines;
                totalChars = NoteFragment.totalChars;
                builder.append(getString(R.string.number_of_lines)).append(totalLines).append("\n");
                builder.append(getString(R.string.number_of_words)).append(countWords).append("\n");
                builder.append(getString(R.string.number_of_chars)).append(totalChars).append("\n");
                builder.append("\n");
            }
            builder.append(context.getString(R.string.size)).append(entry.length()).append(" ").append(context.getString(R.string.bytes));
        }
        builder.append("\n");

        Date date = new Date(entry.lastModified());
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);
        builder.append(context.getString(R.string.last_modified)).append(dateFormat.format(date));
        String msg = builder.toString();
        DialogUtils.showMessageDialog(context, title, msg);
    }

    /**
     * Opens only an existing, non-directory entry in SecondActivity; otherwise it returns
     * silently. The entry goes through openedNote and not the intent, and the action string is the
     * only read-only signal passed on.
     */
    public final void openNote(Context context, FileEntry entry, String phrase, boolean readOnly) {
        if (entry == null) {
            return;
        }
        if (!entry.exists()) {
            return;
        }
        if (entry.isDirectory()) {
            return;
        }
        openedNote = entry;
        Intent intent = new Intent(this, SecondActivity.class);
        intent.setAction(readOnly ? "OpenNoteReadOnle" : "OpenNote");
        intent.putExtra("SearchString", phrase);
        context.startActivity(intent);
    }

    /**
     * When the trash auto-delete period is "0", removal is permanent, so the user confirms first;
     * otherwise the entry goes to the trash at once with no prompt. messageId is the confirmation
     * text.
     */
    public final void confirmDelete(
            final Context context,
            final FileEntry entry,
            int messageId,
            final View.OnClickListener listener) {
        if (entry == null) {
            return;
        }
        final boolean autoDelete = prefs.getString("AutoDeleteFilesFromTrash", "7").equals("0");
        if (autoDelete) {
            DialogUtils.showYesNoMessageRes(context, messageId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            App.this.removeNote(context, entry, autoDelete, listener);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            });
        } else {
            removeNote(context, entry, autoDelete, listener);
        }
    }

    /**
     * Does nothing before Android O. It creates the low-importance channel that
     * showNoteNotification posts to, under the same id. It runs on every process start;
     * re-creating an existing channel keeps the settings the user has changed.
     */
    public static void createNotificationChannel(Context context) {
        if (! DialogUtils.isOreoOrLater())
            return;
        String name = context.getString(R.string.app_name);
        String description = context.getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("com.example.Notepad.NotificationChannelId", name, importance);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
