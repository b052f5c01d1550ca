/*
 * Drains the shared thumbnail queue on one thread, turning each queued file into a cached video
 * thumbnail.
 */
package app.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import storage.FileEntry;

// Thumbnail loading actually happens in this thread. It terminates itself once there's nothing to load
public final class ThumbnailLoader extends Thread {
    public final Context context;
    public final int thumbSize;

    public ThumbnailLoader(Context context, int thumbSize) {
        this.context = context;
        this.thumbSize = thumbSize;
    }

    @Override
    public final void run() {
        try {
            // Takes the most recently queued URI first and removes it before loading.
            while (ThumbnailQueue.pendingUris.size() > 0) {
                int count = ThumbnailQueue.pendingUris.size();
                Uri uri = ThumbnailQueue.pendingUris.get(count - 1);
                ThumbnailQueue.pendingUris.remove(count - 1);
                FileEntry entry = ThumbnailQueue.entriesByUri.get(uri);

                try {
                    // Only non-null bitmaps are cached, keyed by URI, together with the file's
                    // size and modification time so that ThumbnailEntry.matches can tell a changed
                    // file apart.
                    Bitmap bitmap = VideoMetadata.getVideoThumbnail(context, entry, thumbSize);
                    if (bitmap != null) {
                        ThumbnailEntry thumb = new ThumbnailEntry(entry, bitmap);
                        ru.mivevan.notepad.BitmapUtils.bitmapCache.put(uri, thumb);
                    }
                } finally {
                    // The entry leaves the map even when loading throws.
                    ThumbnailQueue.entriesByUri.remove(uri);
                }
            }
        } finally {
            // Clears the shared loader reference however run ends, including on an exception.
            ThumbnailQueue.loader = null;
        }
    }
}
