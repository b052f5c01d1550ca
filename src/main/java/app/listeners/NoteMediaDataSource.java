/*
 * Feeds a note file to the media framework through a decrypting stream that can only be read
 * forward. readAt skips ahead to the requested position and reopens the stream when that position
 * lies behind the current one. The field position tracks the stream's offset.
 */
package app.listeners;

import android.content.Context;
import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

import storage.FileEntry;

import ru.mivevan.notepad.FileCrypto;

public class NoteMediaDataSource extends MediaDataSource {
    public InputStream stream;
    /**
     * Offset of the next byte the stream will give; it is advanced with every skip and read.
     */
    public long position;
    public Context context;
    public FileEntry file;

    public NoteMediaDataSource(Context ctx, FileEntry file) {
        super();
        this.file = file;
        this.context = ctx;
        reopen();
    }


    // the stream can only move forward, so seeking back reopens it from the start
    public final void reopen() {
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (Exception e) { e.printStackTrace(); }
        }
        stream = FileCrypto.openDecryptingInput(context, file);
        position = START_OFFSET;
    }


    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }


    @Override
    public long getSize() {
        return file.length();
    }


    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Reads at or past the end return -1.
        if (position >= getSize()) return -1;
        if (this.position > position) reopen();
        while (this.position < position) {
            long r = stream.skip(position - this.position);
            if (r <= 0) return -1;
            this.position += r;
        }
        // The request is trimmed to end at the file size: at position 90 of 100 with size 20, size
        // becomes 10.
        if (size + position > getSize()) size = ((int) getSize()) - ((int) position);
        while (this.position < size + position) {
            // The buffer index is offset plus the bytes already read in this call, and the count
            // is what remains to reach position + size.
            long n = stream.read(buffer, ((int) this.position) + offset - ((int) position), ((int) position) + size - ((int) this.position));
            if (n <= 0) break;
            this.position += n;
        }
        // A stream that ends early gives only the bytes really read
        return this.position > position ? (int) (this.position - position) : -1;
    }

    public static final int START_OFFSET = 0;
}
