/*
 * Wraps one java.io.File and answers each FileEntry call directly from it. Every child it lists,
 * finds or creates gets this entry as its parent. The file field is replaced on a successful
 * rename, so the same object follows the renamed file.
 */
package storage;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import util.FileUtils;

/**
 * A FileEntry on java.io.File storage: the notes root on device storage, the trash folder, the
 * app's own folders. FileEntry.fromFile makes these.
 */
public class TrashStorageFile extends FileEntry {
    public File file;

    public TrashStorageFile(FileEntry parent, File file) {
        super(parent);
        this.file = file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getPath() {
        return file.getAbsolutePath();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public String getType() {
        // Folders have no type. A file without a known extension falls back to
        // application/octet-stream; for example "a.txt" gives text/plain and "a" gives
        // application/octet-stream.
        if (file.isDirectory())
            return null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public FileEntry[] listFiles() {
        File[] files = file.listFiles();
        // File.listFiles gives null for a non-folder or an I/O error, and an empty array is
        // returned instead.
        if (files == null)
            return new FileEntry[0];
        FileEntry[] entries = new FileEntry[files.length];
        for (int i = 0; i < files.length; i++)
            entries[i] = new TrashStorageFile(this, files[i]);
        return entries;
    }

    @Override
    public FileEntry findFile(String name) {
        // Looks the name up directly instead of listing the folder; only an existing file gives an
        // entry.
        File child = new File(file, name);
        return child.exists() ? new TrashStorageFile(this, child) : null;
    }

    @Override
    public FileEntry createFile(String mimeType, String name) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // An unknown or wildcard MIME type has no extension, so the name stays as given.
        if (extension != null)
            name += "." + extension;
        File target = new File(file, name);
        try {
            // If the file already exists, createNewFile leaves it as it is and an entry for it is
            // still returned; only an IOException gives null.
            target.createNewFile();
            return new TrashStorageFile(this, target);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public FileEntry createDirectory(String name) {
        File target = new File(file, name);
        // An existing folder of that name is reused rather than counted as a failure.
        return target.isDirectory() || target.mkdir() ? new TrashStorageFile(this, target) : null;
    }

    @Override
    public boolean delete() {
        return FileUtils.deleteRecursive(file);
    }

    @Override
    public boolean renameTo(String name) {
        // The new name stays in the same parent folder.
        File target = new File(file.getParentFile(), name);
        // Another entry of that name is not overwritten (a change of case only is allowed).
        if (target.exists() && !name.equalsIgnoreCase(file.getName()) || !file.renameTo(target))
            return false;
        file = target;
        return true;
    }
}
