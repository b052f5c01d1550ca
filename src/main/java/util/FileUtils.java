package util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.NotepadContentProvider;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import storage.TrashStorageFile;

/**
 * Static helpers for FileEntry storage: names and relative paths, streams, copy, move and delete,
 * zip backups, the per-entry companion "<name>.ini" (java Properties: "color" palette index,
 * labels l0.., folder sort keys) that follows its entry, and sharing through the provider.
 */
public final class FileUtils {
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(".mp4", ".3gp", ".webm", ".mkv");

    // ---- names and paths ----

    /**
     * Splits a name into {base, extension}; the extension keeps its dot ("a.b.txt" gives "a.b" and
     * ".txt"). A folder, a name without a dot and a name whose only dot is its first character
     * (".notes") have an empty extension. In a path or URL only the last segment is split.
     */
    public static String[] splitName(String name, boolean isDirectory) {
        if (!isDirectory) {
            int dot = name.lastIndexOf('.');
            if (dot > name.lastIndexOf('/') + 1)
                return new String[]{name.substring(0, dot), name.substring(dot)};
        }
        return new String[]{name, ""};
    }

    /** splitName of the stored name of the entry. */
    public static String[] splitFileName(FileEntry entry) {
        return splitName(entry.getName(), entry.isDirectory());
    }

    /** The extension includes the dot; case is ignored. */
    public static boolean isImageExtension(String extension) {
        return IMAGE_EXTENSIONS.contains(extension.toLowerCase());
    }

    public static boolean isVideoExtension(String extension) {
        return VIDEO_EXTENSIONS.contains(extension.toLowerCase());
    }

    public static boolean hasThumbnail(String extension) {
        return isImageExtension(extension) || isVideoExtension(extension);
    }

    /**
     * The path of entry below root with a leading "/", e.g. "/folder/note.txt"; "/" for root itself
     * (a bookmark of the root, shown as app_title) and "" for an entry outside root. Stored
     * (possibly encrypted) names are used.
     */
    public static String getRelativePath(FileEntry entry, FileEntry root) {
        if (entry == null || root == null)
            return "";
        String path = entry.getPath();
        String rootPath = root.getPath();
        String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        if (path.startsWith(prefix))
            return path.substring(prefix.length() - 1);
        // Document ids that are not paths: the names are collected up the parent chain.
        StringBuilder sb = new StringBuilder();
        for (FileEntry e = entry; e != null; e = e.parent) {
            if (e == root || sameLocation(e, root))
                return sb.length() == 0 ? "/" : sb.toString();
            sb.insert(0, "/" + e.getName());
        }
        return "";
    }

    /**
     * Inverse of getRelativePath: walks the segments of path from root. "" or "/" gives root
     * itself. Returns null when a segment is missing or is "..".
     */
    public static FileEntry findByPath(FileEntry root, String path) {
        if (root == null || path == null)
            return null;
        FileEntry entry = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals("."))
                continue;
            if (segment.equals("..") || (entry = entry.findFile(segment)) == null)
                return null;
        }
        return entry;
    }

    /**
     * A storage location as text: a plain path, a "file://" path (possibly decoded), or a content
     * Uri (a document tree such as the DatabasePath chosen in settings, or a single document).
     */
    public static FileEntry fromPath(Context context, String path) {
        if (path == null || path.isEmpty())
            return null;
        if (path.startsWith("content://"))
            return FileEntry.fromUri(context, Uri.parse(path));
        if (path.startsWith("file://"))
            path = path.substring("file://".length());
        return FileEntry.fromFile(new File(path));
    }

    /** True when entry is root or lies anywhere below it. */
    public static boolean isInside(FileEntry entry, FileEntry root) {
        if (entry == null || root == null)
            return false;
        for (FileEntry e = entry; e != null; e = e.parent) {
            if (e == root)
                return true;
        }
        String path = entry.getPath();
        String rootPath = root.getPath();
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }

    public static boolean sameLocation(FileEntry a, FileEntry b) {
        return a != null && b != null && a.getPath().equals(b.getPath());
    }

    /**
     * base + extension, or the first free "base - 1" + extension, "base - 2" ... in dir. For a
     * folder the extension is kept in the base, so the number goes at the end.
     */
    public static String uniqueFileName(FileEntry dir, String base, String extension, boolean isDirectory) {
        if (isDirectory) {
            base += extension;
            extension = "";
        }
        String name = base + extension;
        for (int i = 1; dir.findFile(name) != null; i++)
            name = base + " - " + i + extension;
        return name;
    }

    /** uniqueFileName for a whole name. */
    public static String getUniqueName(FileEntry dir, String name, boolean isDirectory) {
        String[] parts = splitName(name, isDirectory);
        return uniqueFileName(dir, parts[0], parts[1], isDirectory);
    }

    /**
     * The title shown for a note: its decoded name without extension, after the folders between
     * root and the note ("Work > Plans > todo").
     */
    public static String getDisplayTitle(FileEntry root, FileEntry note) {
        String title = FileCrypto.splitName(note.getName(), false)[0];
        String folders = FileCrypto.getPathLabel(root, note, true);
        return folders.isEmpty() ? title : folders + " > " + title;
    }

    public static void checkFile(FileEntry file) {
        if (file == null)
            throw new NullPointerException("file is null");
    }

    /** Files anywhere below dir. */
    public static int countFiles(FileEntry dir) {
        int count = 0;
        for (FileEntry f : dir.listFiles())
            count += f.isDirectory() ? countFiles(f) : 1;
        return count;
    }

    /** Folders anywhere below dir. */
    public static int countSubfolders(FileEntry dir) {
        int count = 0;
        for (FileEntry f : dir.listFiles()) {
            if (f.isDirectory())
                count += 1 + countSubfolders(f);
        }
        return count;
    }

    public static boolean hasFiles(FileEntry dir) {
        return dir != null && dir.listFiles().length > 0;
    }

    // ---- streams ----

    /** Null when the entry cannot be opened. */
    public static InputStream openInputStream(Context context, FileEntry entry) {
        try {
            return open(context.getContentResolver(), entry);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream open(ContentResolver resolver, FileEntry entry) throws IOException {
        if (entry instanceof TrashStorageFile)
            return new FileInputStream(((TrashStorageFile) entry).file);
        return resolver.openInputStream(entry.getUri());
    }

    /** Replaces the content. */
    public static OutputStream openOutputStream(Context context, FileEntry entry) {
        return openOutputStream(context, entry, "wt");
    }

    /** mode as in ContentResolver.openOutputStream: "wt" replaces, "wa" appends. Null on failure. */
    public static OutputStream openOutputStream(Context context, FileEntry entry, String mode) {
        try {
            if (entry instanceof TrashStorageFile)
                return new FileOutputStream(((TrashStorageFile) entry).file, mode.contains("a"));
            return context.getContentResolver().openOutputStream(entry.getUri(), mode);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    // ---- copy, move, delete ----

    /** Copies the bytes of one file into another (existing) one. */
    public static boolean copyFile(Context context, FileEntry from, FileEntry to) {
        if (from == null || to == null)
            return false;
        try (InputStream in = openInputStream(context, from); OutputStream out = openOutputStream(context, to)) {
            if (in == null || out == null)
                return false;
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies a file or a whole folder into folder under a free name. Returns the copy, or null
     * (also for a null source).
     */
    public static FileEntry copyToFolder(Context context, FileEntry entry, FileEntry folder) {
        if (entry == null || folder == null)
            return null;
        String name = getUniqueName(folder, entry.getName(), entry.isDirectory());
        if (entry.isDirectory()) {
            FileEntry dir = folder.createDirectory(name);
            return dir != null && copyFolder(context, entry, dir) ? dir : null;
        }
        FileEntry copy = folder.createFile("*/*", name);
        if (copy != null && !copyFile(context, entry, copy)) {
            copy.delete();
            return null;
        }
        return copy;
    }

    /** Copies the contents of from into to. True when everything was copied. */
    public static boolean copyFolder(Context context, FileEntry from, FileEntry to) {
        boolean result = true;
        for (FileEntry f : from.listFiles())
            result &= copyToFolder(context, f, to) != null;
        return result;
    }

    /**
     * Moves a file or folder into folder under a free name and returns it at its new place; null
     * on failure or for a null source. Files on the same storage are renamed, others are copied and
     * the source deleted.
     */
    public static FileEntry moveToFolder(Context context, FileEntry entry, FileEntry folder) {
        if (entry == null || folder == null)
            return null;
        if (entry.parent != null && sameLocation(entry.parent, folder))
            return entry;
        if (entry instanceof TrashStorageFile && folder instanceof TrashStorageFile) {
            File target = new File(((TrashStorageFile) folder).file,
                    getUniqueName(folder, entry.getName(), entry.isDirectory()));
            if (((TrashStorageFile) entry).file.renameTo(target))
                return new TrashStorageFile(folder, target);
        }
        FileEntry moved = copyToFolder(context, entry, folder);
        if (moved != null)
            entry.delete();
        return moved;
    }

    /** Moves the contents of from into to. */
    public static void moveFiles(Context context, FileEntry from, FileEntry to) {
        for (FileEntry f : from.listFiles())
            moveToFolder(context, f, to);
    }

    /** Renames the entry in place, and its companion with it. */
    public static boolean rename(Context context, FileEntry entry, String newName) {
        FileEntry companion = findCompanion(entry, false);
        if (!entry.renameTo(newName))
            return false;
        pairFiles(entry, companion);
        return true;
    }

    /** Deletes everything inside dir. True when all of it went. */
    public static boolean clearFolder(FileEntry dir) {
        if (dir == null)
            return false;
        boolean result = true;
        for (FileEntry f : dir.listFiles())
            result &= f.delete();
        return result;
    }

    /** Deletes a file, or a folder with its contents. */
    public static boolean deleteRecursive(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files)
                deleteRecursive(f);
        }
        return file.delete();
    }

    // ---- zip backups ----

    /** Writes the contents of folder into zos, entry names starting with prefix. */
    public static void zipFolder(ContentResolver resolver, String prefix, ZipOutputStream zos, FileEntry folder) throws IOException {
        for (FileEntry f : folder.listFiles()) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                zipFolder(resolver, name + "/", zos, f);
            } else {
                ZipEntry zipEntry = new ZipEntry(name);
                zipEntry.setTime(f.lastModified());
                zos.putNextEntry(zipEntry);
                try (InputStream in = open(resolver, f)) {
                    copy(in, zos);
                }
                zos.closeEntry();
            }
        }
    }

    /** Unpacks zis into dir; entries that would land outside dir are skipped. */
    public static boolean unzip(ZipInputStream zis, File dir) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null; ) {
                File file = new File(dir, zipEntry.getName());
                if (!file.getCanonicalPath().startsWith(dirPath))
                    continue;
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zis, out);
                }
                if (zipEntry.getTime() > 0)
                    file.setLastModified(zipEntry.getTime());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---- companion properties ----

    /**
     * The companion "<name>.ini" next to entry; with create it is made when missing. Null when
     * there is none (or entry has no parent).
     */
    public static FileEntry findCompanion(FileEntry entry, boolean create) {
        if (entry == null || entry.parent == null)
            return null;
        String name = entry.getName() + ".ini";
        FileEntry companion = entry.parent.findFile(name);
        if (companion == null && create)
            companion = entry.parent.createFile("*/*", name);
        return companion;
    }

    /**
     * After a note and its companion were moved or copied separately, renames the companion to
     * follow the note's (possibly new) name. Either may be null.
     */
    public static void pairFiles(FileEntry entry, FileEntry companion) {
        if (entry == null || companion == null)
            return;
        String name = entry.getName() + ".ini";
        if (!name.equals(companion.getName()))
            companion.renameTo(name);
    }

    /** Reads a properties file itself; null when it is missing or unreadable. */
    public static Properties readProperties(Context context, FileEntry file) {
        if (file == null)
            return null;
        try (InputStream in = openInputStream(context, file)) {
            if (in == null)
                return null;
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The properties of entry's companion; null when it has none. */
    public static Properties loadProperties(Context context, FileEntry entry) {
        return readProperties(context, findCompanion(entry, false));
    }

    /** Writes the properties to entry's companion, creating it when missing. */
    public static void saveProperties(Context context, FileEntry entry, Properties properties) {
        FileEntry companion = findCompanion(entry, true);
        if (companion == null)
            return;
        try (OutputStream out = openOutputStream(context, companion)) {
            if (out != null)
                properties.store(out, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The palette index stored as "color" for entry, or -1. */
    public static int getColorIndex(Context context, FileEntry entry) {
        Properties properties = entry == null ? null : loadProperties(context, entry);
        try {
            return properties == null ? -1 : Integer.parseInt(properties.getProperty("color", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Stores a palette index as "color" for entry; a negative one removes it. */
    public static void setColor(Context context, FileEntry entry, int colorIndex) {
        Properties properties = loadProperties(context, entry);
        if (colorIndex < 0) {
            if (properties == null)
                return;
            properties.remove("color");
        } else {
            if (properties == null)
                properties = new Properties();
            properties.setProperty("color", Integer.toString(colorIndex));
        }
        saveProperties(context, entry, properties);
    }

    // ---- sharing ----

    /** Offers the files (not folders) to other apps through this app's provider Uris. */
    public static void shareFiles(Context context, ArrayList<FileEntry> entries) {
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (FileEntry entry : entries) {
            if (entry.isDirectory())
                continue;
            uris.add(NotepadContentProvider.buildUri(context, entry));
            String extension = FileCrypto.splitName(entry.getName(), false)[1];
            String mime = extension.isEmpty() ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());
            if (mime == null)
                mime = "*/*";
            // One type for all files, or "*/*" when they differ.
            type = type == null || type.equals(mime) ? mime : "*/*";
        }
        if (uris.isEmpty())
            return;
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
    }
}
