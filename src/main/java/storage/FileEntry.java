package storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

import files.ContentFileEntry;

/**
 * A file or folder of the notes storage: a java.io.File (TrashStorageFile) or a content:// document
 * (ContentFileEntry). Entries made by listFiles, findFile, createFile and createDirectory keep the
 * entry they came from in parent, so a walk up the parent chain meets the very root object it
 * started from. Entries made by the static factories have no parent.
 */
public abstract class FileEntry {
    public FileEntry parent;

    protected FileEntry(FileEntry parent) {
        this.parent = parent;
    }

    public static FileEntry fromFile(File file) {
        return new TrashStorageFile(null, file);
    }

    /**
     * A file:// Uri gives a File entry. A document tree Uri gives the tree's top folder, any other
     * content Uri a single document.
     */
    public static FileEntry fromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return fromFile(new File(uri.getPath()));
        if (DocumentsContract.isTreeUri(uri))
            uri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        return new ContentFileEntry(context, uri);
    }

    public abstract String getName();

    /**
     * A string that identifies the location: the absolute path of a file, the document id of a
     * document inside a tree. Entries below a folder have the folder's path plus "/" as prefix.
     */
    public abstract String getPath();

    public abstract Uri getUri();

    /** The MIME type, or null for a folder or an unknown type. */
    public abstract String getType();

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract boolean exists();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract long lastModified();

    public abstract long length();

    /** Never null; an unlistable entry gives an empty array. */
    public abstract FileEntry[] listFiles();

    /**
     * As in DocumentFile: the extension of a known MIME type is appended to the name, so
     * ("application/zip", "x") makes "x.zip", while a wildcard type keeps the name as given.
     * Returns null on failure.
     */
    public abstract FileEntry createFile(String mimeType, String name);

    public abstract FileEntry createDirectory(String name);

    /** Folders are deleted with their contents. */
    public abstract boolean delete();

    /** Renames in place: on success this entry reports the new name, path and Uri. */
    public abstract boolean renameTo(String name);

    /** The direct child with this exact name, or null. */
    public FileEntry findFile(String name) {
        for (FileEntry f : listFiles()) {
            if (name.equals(f.getName()))
                return f;
        }
        return null;
    }
}
