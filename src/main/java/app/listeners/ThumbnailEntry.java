package app.listeners;

import android.graphics.Bitmap;

import storage.FileEntry;

// Cache entry for a thumbnail. We need to store modification time and size to check whether
// requested item is the same as we have in cache
public final class ThumbnailEntry {
    public long modified;
    public long size;
    public Bitmap bitmap;

    /**
     * Only length and modification time are compared; a file rewritten with the same size and time
     * still matches.
     */
    public final boolean matches(FileEntry entry) {
        return entry.length() == size
                && entry.lastModified() == modified
                ;
    }

    public ThumbnailEntry(FileEntry entry, Bitmap bitmap) {
        this.size = entry.length();
        this.modified = entry.lastModified();
        this.bitmap = bitmap;
    }
}
