package app.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.Collection;
import java.util.Collections;

import storage.FileEntry;

import ru.mivevan.notepad.BitmapUtils;
import ru.mivevan.notepad.NoteFragment;

public final class ThumbnailProvider extends z2.n_2 {
    public final Context context;
    public final FileEntry file;

    public ThumbnailProvider(Context context, FileEntry fileEntry) {
        this.context = context;
        this.file = fileEntry;
    }

    @Override
    public final Collection<String> b() {
        // "file" is the only name this provider reports.
        return Collections.singleton("file");
    }

    @Override
    public final z2.i_2 a(String fileName) {
        // fileName is resolved against this.file. The decoded bitmap is returned wrapped in a
        // BitmapDrawable.
        FileEntry uriFile = NoteFragment.fileFromUri(this.context, this.file, fileName);
        Bitmap bmp = BitmapUtils.decodeBitmap(this.context, uriFile);
        return new z2.i_2.b_2(new BitmapDrawable(this.context.getResources(), bmp));
    }
}
