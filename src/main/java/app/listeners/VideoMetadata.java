/*
 * Reads a video's size and rotation, or a preview frame, through a MediaMetadataRetriever fed by a
 * custom data source. Locked files are read through CachedFileStream and all others through
 * NoteMediaDataSource. Both methods close the source and the retriever on exit.
 */
package app.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.BitmapUtils;
import ru.mivevan.notepad.DialogUtils;

public final class VideoMetadata {
  public int height, width, rotation;

  /**
   * Maps close to release so the retriever can be used in try-with-resources.
   */
  public static final class ClosableRetriever extends MediaMetadataRetriever {
    @Override
    public final void close() throws IOException { release(); }
  }

  public VideoMetadata(Context context, FileEntry file) {
    // The fields stay 0 when isMarshmallowOrLater is false or when the first read below throws.
    if (!DialogUtils.isMarshmallowOrLater()) return;
    try (NoteMediaDataSource dataSource = (App.isLocked(file) ?
        new CachedFileStream(context, file, false) :
        new NoteMediaDataSource(context, file));
        ClosableRetriever retriever = new ClosableRetriever()) {
      retriever.setDataSource(dataSource);
      height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      // Duration is parsed only as a check: a missing value throws before rotation is read, so
      // rotation stays 0 while height and width keep their values.
      Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public static Bitmap getVideoThumbnail(Context context, FileEntry file, int maxWidth) {
    if (!DialogUtils.isMarshmallowOrLater()) return null;
    try (NoteMediaDataSource dataSource = (App.isLocked(file) ?
        new CachedFileStream(context, file, false) :
        new NoteMediaDataSource(context, file));
        ClosableRetriever retriever = new ClosableRetriever()) {
      retriever.setDataSource(dataSource);
      // A negative time lets the retriever choose a representative frame.
      Bitmap bitmap = retriever.getFrameAtTime(-1);
      // Scales only when maxWidth is positive and narrower than the frame, as with a 1920-wide
      // frame and maxWidth 480. A maxWidth of 0 keeps the full size.
      if (bitmap != null && maxWidth > 0 && bitmap.getWidth() > maxWidth)
        bitmap = BitmapUtils.scaleBitmap(bitmap, maxWidth);
      return bitmap;
    } catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
