/*
 * Gives random-access reads of a decrypted file by copying it into a temporary cache file. The
 * constructor opens a decrypting stream and makes an empty cache file. copyWithXor appends the
 * decrypted bytes XOR-ed with 12, either on a background thread or on demand from readAt. readAt
 * waits for or triggers that copy, reads through the base class and XORs the bytes back. close
 * stops the loader, deletes the cache file and closes the source.
 */
package app.listeners;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import storage.FileEntry;
import util.FileUtils;
import ru.mivevan.notepad.FileCrypto;

public final class CachedFileStream extends NoteMediaDataSource {
    public static final int FORMAT_VERSION = 0;
    public Thread loadThread;
    public boolean loadInBackground;
    public FileEntry entry;
    public InputStream source;

    /**
     * The base class is given the still-empty cache file, so readAt has to fill it before reading.
     */
    public CachedFileStream(Context context, FileEntry entry, boolean loadInBackground) throws IOException {
        super(context, FileEntry.fromFile(createCacheFile(context)));
        source = FileCrypto.openDecryptingInput(context, entry);
        this.entry = entry;
        this.loadInBackground = loadInBackground;
        if (loadInBackground) {
            loadThread = new Thread(() -> {
                try {
                    copyWithXor(context, source, file, entry.length(), loadThread);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            loadThread.start();
        }
    }

    /**
     * Prefers the external cache directory and falls back to the internal one when that is null;
     * if the file cannot be created, the error is only printed.
     */
    private static File createCacheFile(Context context) {
        File cacheRoot = context.getExternalCacheDir();
        if (cacheRoot == null) {
            cacheRoot = context.getCacheDir();
        }

        FileEntry cacheDir = FileUtils.fromPath(context, cacheRoot.getAbsolutePath());
        String fileName = FileUtils.uniqueFileName(cacheDir, "cash", "", false);
        File cacheFile = new File(cacheRoot, fileName);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        try {
            cacheFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cacheFile;
    }

    // The cached copy is stored with every byte XOR-ed
    public static void copyWithXor(Context context, InputStream source, FileEntry file, long until, Thread thread) throws IOException {
        // Stops at end of input, on interrupt, or once the file reaches until bytes, and the
        // do-while always copies at least one chunk. With until 3000 and full 1024-byte reads, it
        // stops at 3072.
        OutputStream output = FileUtils.openOutputStream(context, file, "wa");

        try {
            byte[] buf = new byte[1024];

            int bytesRead;
            do {
                bytesRead = source.read(buf);
                if (bytesRead <= 0) {
                    break;
                }

                for (int i = 0; i < bytesRead; ++i) {
                    buf[i] ^= 12;
                }

                output.write(buf, 0, bytesRead);
            } while (file.length() < until && (thread == null || !thread.isInterrupted()));
        } finally {
            output.close();
        }

    }

    @Override
    public final void close() throws IOException {
        // Waits up to five seconds for the interrupted loader before deleting the file and closing
        // the source it uses; a thread notifies the waiters on itself when it ends, which cuts the
        // wait short.
        super.close();
        if (loadThread != null) {
            loadThread.interrupt();
            synchronized(loadThread) {
                try {
                    loadThread.wait(5000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (file != null) {
            file.delete();
            file = null;
        }

        if (source != null) {
            source.close();
            source = null;
        }

    }

    @Override
    public final long getSize() {
        return entry.length();
    }

    @Override
    public final int readAt(long position, byte[] data, int offset, int length) throws IOException {
        int bytesRead;
        // More data is needed only when the request runs past the bytes cached so far.
        if (position + length > file.length()) {
            if (position >= this.getSize()) {
                return -1;
            }

            if (loadInBackground) {
                if (loadThread != null) {
                    // Waits in 100 ms steps until the range is cached or the loader ends; if it
                    // ends early, the read below returns whatever is there.
                    while(position + length > file.length() && loadThread.isAlive()) {
                        synchronized(loadThread) {
                            try {
                                loadThread.wait(100L);
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            } else {
                copyWithXor(context, source, file, position + length, null);
            }
        }

        bytesRead = super.readAt(position, data, offset, length);

        // Undoes the XOR applied while copying, which gives back the decrypted bytes.
        for(int i = 0; i < bytesRead; ++i) {
            data[offset + i] = (byte)(data[offset + i] ^ 12);
        }

        return bytesRead;
    }
}
