package app.listeners;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import storage.FileEntry;

/**
 * Shared between the list code and the ThumbnailLoader thread; each collection is synchronized per
 * call only.
 */
public final class ThumbnailQueue {
    // File entries of the thumbnails which are to be loaded, by URI
    public static Map<Uri, FileEntry> entriesByUri = Collections.synchronizedMap(new HashMap<>());

    // URIs which are to be loaded. If this is empty, loader shuts off
    public static List<Uri> pendingUris = Collections.synchronizedList(new ArrayList<>());

    // Thumbnail loader thread
    public static ThumbnailLoader loader;
}
