/*
 * Builds the drawables used as list thumbnails and icons. Images are decoded from
 * FileCrypto.openDecryptingInput streams and downscaled. Videos get a shared placeholder, and the
 * real work is queued in ThumbnailQueue's static fields for a ThumbnailLoader thread. The class
 * also draws round colored icons with an optional color dot, and circular crops of existing
 * bitmaps. Video results are kept in bitmapCache, a synchronized map keyed by file Uri. The
 * context passed to several methods is stored in appContext, which createColorIcon reads for
 * theme, density and resources.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.listeners.ThumbnailEntry;
import app.listeners.ThumbnailLoader;
import app.listeners.ThumbnailQueue;
import storage.FileEntry;
import util.FileUtils;

import ru.mivevan.notepad.lite.R;

public final class BitmapUtils {
    /**
     * When true and color is non-negative, createColorIcon uses color directly as an index into
     * App.folderColors; otherwise it picks a default index by icon and may add a palette dot.
     */
    public static boolean useIndexColor = true;
    /**
     * Overwritten with the context argument by loadScaledThumbnail, getVideoThumbnail and
     * createColorIcon.
     */
    public static Context appContext;
    /**
     * Shared 320x240 video placeholder, built on the first uncached video request and reused for
     * every later one.
     */
    public static BitmapDrawable videoIcon;
    /**
     * Maps each file Uri to its cached thumbnail entry; getVideoThumbnail both reads it and stores
     * the placeholder in it.
     */
    public static Map<Uri, ThumbnailEntry> bitmapCache = Collections.synchronizedMap(new HashMap<>());

    // --- Thumbnail loading ---

    public static BitmapDrawable loadScaledThumbnail(Context context, BackupListAdapter.FileItem fileInfo, int size) {
        // Only files whose extension FileUtils accepts as an image are decoded; a missing or empty
        // extension yields null.
        if (fileInfo.extension == null || fileInfo.extension.isEmpty() ||
            !FileUtils.isImageExtension(fileInfo.extension)) return null;

        appContext = context;
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

        int originalWidth = 0;
        // First pass reads only the dimensions; the decrypting stream is consumed by decoding, so
        // it is reopened for the real decode below.
        try (InputStream boundsStream = FileCrypto.openDecryptingInput(context, fileInfo.file)) {
            if (boundsStream == null) return null;
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            originalWidth = boundsOptions.outWidth;
            // Zero or negative bounds mean BitmapFactory could not parse the data as an image.
            if (originalWidth <= 0 || boundsOptions.outHeight <= 0) return null;
            if (originalWidth > size && size > 0) {
                // Integer ratio, which BitmapFactory rounds down to a power of two: width 1000
                // with size 300 gives 3, so the image is decoded at half size, 500 wide. A size of
                // 0 or less turns off downsampling.
                decodeOptions.inSampleSize = originalWidth / size;
            } else {
                decodeOptions.inSampleSize = 1;
            }
        } catch (IOException e) {
            // On an IOException here originalWidth stays 0, so the second pass decodes at full
            // size and skips the resize.
            e.printStackTrace();
        }

        try (InputStream decodeStream = FileCrypto.openDecryptingInput(context, fileInfo.file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(decodeStream, null, decodeOptions);
            if (bitmap == null) return null;

            if (originalWidth > size && size > 0) {
                // Height follows the decoded bitmap's aspect ratio: a 500x375 decode with size 300
                // gives 300*375/500 = 225.
                int height = size * bitmap.getHeight() / bitmap.getWidth();
                Bitmap scaled = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
                new Canvas(scaled).drawBitmap(bitmap, null, new Rect(0, 0, size, height), null);
                bitmap = scaled;
            }

            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the cached bitmap for the Uri when its entry matches the file. Otherwise it queues
     * the file and returns the shared placeholder, which it also caches under the Uri, so a later
     * matching request gets the placeholder without queueing again.
     */
    public static BitmapDrawable getVideoThumbnail(Context context, BackupListAdapter.FileItem fileInfo, int maxWidth) {
        if (fileInfo.extension == null || fileInfo.extension.isEmpty() ||
            !FileUtils.isVideoExtension(fileInfo.extension)) return null;

        appContext = context;
        ThumbnailEntry cacheEntry = bitmapCache.get(fileInfo.file.getUri());

        if (cacheEntry != null && cacheEntry.matches(fileInfo.file)) {
            return new BitmapDrawable(context.getResources(), cacheEntry.bitmap);
        }

        // Queue the video for the background loader; a repeated request moves it to the end of the order
        FileEntry file = fileInfo.file;
        Uri uri = file.getUri();
        if (ThumbnailQueue.entriesByUri.containsKey(uri)) {
            ThumbnailQueue.pendingUris.remove(uri);
            ThumbnailQueue.pendingUris.add(uri);
        } else {
            ThumbnailQueue.entriesByUri.put(uri, file);
            ThumbnailQueue.pendingUris.add(uri);
            // The loader thread is created and started only once, on the first queued video, with
            // that call's context and maxWidth; later maxWidth values never reach it.
            if (ThumbnailQueue.loader == null) {
                (ThumbnailQueue.loader = new ThumbnailLoader(context, maxWidth)).start();
            }
        }

        if (videoIcon == null) {
            // Black 320x240 frame with the white-tinted video glyph inset 50 px left and right and
            // 10 px top and bottom.
            Bitmap playIcon = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(playIcon);
            canvas.drawColor(Color.BLACK);
            Drawable playDrawable = context.getResources().getDrawable(R.drawable.li_video);
            playDrawable.setBounds(50, 10, 270, 230);
            playDrawable.setTint(Color.WHITE);
            playDrawable.draw(canvas);
            videoIcon = new BitmapDrawable(context.getResources(), playIcon);
        }

        bitmapCache.put(fileInfo.file.getUri(), new ThumbnailEntry(fileInfo.file, videoIcon.getBitmap()));
        return videoIcon;
    }

    // --- Public bitmap utilities ---

    public static Bitmap decodeBitmap(Context context, FileEntry file) {
        Bitmap bitmap = null;
        // Decodes at full resolution with no sampling; returns null after an IOException or when
        // BitmapFactory cannot decode the data.
        try (InputStream is = FileCrypto.openDecryptingInput(context, file)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Draws a thumbHeight-square bitmap holding a filled circle in a palette color, an optional
     * grey ring, the icon tinted for contrast, and a 12 dp top-right dot when color is
     * non-negative and useIndexColor is false.
     */
    public static BitmapDrawable createColorIcon(Context context, int color, int iconResId) {
        appContext = context;
        Drawable iconDrawable = context.getResources().getDrawable(iconResId);
        int iconColor;
        boolean isNoBg = false;

        int size = BackupListAdapter.thumbHeight;
        boolean isNight = ThemeHelper.isNightModeActive(appContext);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int colorIndex = color;
        // A negative color, or any color while useIndexColor is false, falls back to a default
        // index: the folder color for the back, up and folder icons, the accent color for note
        // icons, the default icon color otherwise.
        if (!useIndexColor || color < 0) {
            switch (iconResId) {
                case R.drawable.ic_arrow_back:
                case R.drawable.ic_arrow_up:
                case R.drawable.li_folder:
                    colorIndex = App.defaultFolderColor;
                    break;
                case R.drawable.li_note:
                case R.drawable.li_md:
                    colorIndex = App.themeAccentColor;
                    break;
                default:
                    colorIndex = App.defaultIconColor;
            }
        }

        int colorValue = App.folderColors[colorIndex];
        // At night the glyph is always white, and indices 16 and above also get the grey ring.
        if (isNight) {
            iconColor = Color.WHITE;
            int darkBgThreshold = 16;
            isNoBg = colorIndex >= darkBgThreshold;
        } else {
            int noBgColorIndex = 19;
            int contrastThreshold = 5;

            // In day mode, when the default folder color is index 19, the background takes that
            // color whatever colorIndex was chosen, with a black glyph and the ring; otherwise a
            // ColorPalette.shades value above 5 picks a black glyph over white.
            if (App.defaultFolderColor == noBgColorIndex) {
                colorValue = App.folderColors[App.defaultFolderColor];
                iconColor = Color.BLACK;
                isNoBg = true;
            } else if (ColorPalette.shades[colorIndex] > contrastThreshold) {
                iconColor = Color.BLACK;
            } else {
                iconColor = Color.WHITE;
            }
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorValue);

        RectF rect = new RectF(0, 0, size, size);
        canvas.drawOval(rect, paint);

        // The ring is inset 1 dp and stroked 1 dp wide in half-transparent grey over the filled
        // circle.
        if (isNoBg) {
            int padding = 1;
            int borderPadding = DialogUtils.dpToPx(appContext, padding);
            rect = new RectF(borderPadding, borderPadding, size - borderPadding, size - borderPadding);
            paint.setStrokeWidth(borderPadding);
            paint.setColor(0x7f888888);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(rect, paint);
        }


        int iconPadding = DialogUtils.dpToPx(appContext, 6);
        // Icon bounds leave 6 dp between the glyph and the circle's edge on every side.
        iconDrawable.setBounds(iconPadding, iconPadding, size - iconPadding, size - iconPadding);
        iconDrawable.setTint(iconColor);
        iconDrawable.draw(canvas);

        // color here indexes ColorPalette.getColors(5), so it must be within that array.
        if (color >= 0 && !useIndexColor) {
            // The dot is filled first, then the same rectangle is stroked 1 dp in the outline
            // color chosen below.
            int dotSize = 12;
            int circleColor = ColorPalette.getColors(5)[color];
            int dotSizePx = DialogUtils.dpToPx(appContext, dotSize);
            rect = new RectF(size - dotSizePx, 0, size, dotSizePx);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circleColor);
            canvas.drawOval(rect, paint);

            final int backgroundWhite = Color.WHITE;
            final int backgroundGrey = 0xFFCCCCCC;
            final int borderGrey = 0xFF444444;

            paint.setStrokeWidth(DialogUtils.dpToPx(appContext, 1));

            int outlineColor;
            // The dot's outline color depends on theme: grey for color 19 or white in day mode. At
            // night it is dark grey when the badge has a ring, otherwise black or 0xFF121212
            // depending on richTheme.
            if (!isNight) {
                outlineColor = (color == 19) ? backgroundGrey : backgroundWhite;
            } else {

                outlineColor = isNoBg ? borderGrey :
                    ThemeHelper.richTheme ? Color.BLACK : 0xFF121212;
            }

            paint.setColor(outlineColor);

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(rect, paint);

        }

        return new BitmapDrawable(appContext.getResources(), bitmap);
    }

    // --- Thumbnail helpers ---

    public static BitmapDrawable toCircleDrawable(Context context, BitmapDrawable iconDrawable) {
        if (iconDrawable == null || iconDrawable.getBitmap() == null) {
            return null;
        }

        int size = BackupListAdapter.thumbHeight;
        Bitmap originalBitmap = iconDrawable.getBitmap();
        // Center-crops to a circle of diameter thumbHeight: the shorter side is scaled to size and
        // the image is centered on a square canvas, so the longer side overflows equally. For
        // 200x100 at size 48, scaleBitmap gives 96x48, drawn at x offset (48-96)/2 = -24.
        originalBitmap = scaleBitmap(originalBitmap, size);
        int width, height;

        // Recomputes the dimensions scaleBitmap produced, only to find the centering offsets.
        if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
            width = size * originalBitmap.getWidth() / originalBitmap.getHeight();
            height = size;
        } else {
            height = size * originalBitmap.getHeight() / originalBitmap.getWidth();
            width = size;
        }

        Bitmap scaledBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas scaledCanvas = new Canvas(scaledBitmap);
        scaledCanvas.drawBitmap(originalBitmap, (size - width) / 2, (size - height) / 2, null);

        Bitmap circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Canvas circleCanvas = new Canvas(circleBitmap);
        // Radius size/2 inscribes the circle in the square; the corners of the new bitmap are left
        // transparent.
        circleCanvas.drawCircle(scaledBitmap.getWidth() / 2, scaledBitmap.getHeight() / 2,
            size / 2f, paint);

        return new BitmapDrawable(context.getResources(), circleBitmap);
    }

    /**
     * Scales so the shorter side equals size, keeping the aspect ratio with truncating integer
     * math: 200x100 at size 48 gives 96x48, and a square becomes size x size. Both dimensions must
     * be non-zero, or the division throws ArithmeticException.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        int width, height;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            width = size * bitmap.getWidth() / bitmap.getHeight();
            height = size;
        } else {
            height = size * bitmap.getHeight() / bitmap.getWidth();
            width = size;
        }

        Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, null);

        return scaledBitmap;
    }

}
