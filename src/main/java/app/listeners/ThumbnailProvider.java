/*
 * Serves Markwon image requests for "file" URIs by resolving the link against the note file given
 * at construction. It decodes the resolved file into a bitmap and returns it as a drawable item.
 */
package app.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.util.Collection;
import java.util.Collections;

import io.noties.markwon.image.ImageItem;
import io.noties.markwon.image.SchemeHandler;

import storage.FileEntry;

import ru.mivevan.notepad.BitmapUtils;
import ru.mivevan.notepad.NoteFragment;

public final class ThumbnailProvider extends SchemeHandler {
    public final Context context;
    public final FileEntry file;

    public ThumbnailProvider(Context context, FileEntry fileEntry) {
        this.context = context;
        this.file = fileEntry;
    }

    @Override
    public final Collection<String> supportedSchemes() {
        // Markwon sends only file-scheme images here.
        return Collections.singleton("file");
    }

    @Override
    public final ImageItem handle(String fileName, Uri uri) {
        // The link text is resolved relative to the note's own file, so relative image paths
        // depend on which note is rendered.
        FileEntry uriFile = NoteFragment.resolveFileLink(this.context, this.file, fileName);
        Bitmap bmp = BitmapUtils.decodeBitmap(this.context, uriFile);
        return ImageItem.withResult(new BitmapDrawable(this.context.getResources(), bmp));
    }
}
