/*
 * Shared test helpers: root() resolves the notes folder under the application's external files
 * dir, the write overloads create missing parent folders and store UTF-8 text at a file or at a
 * path relative to that root, and find walks a view tree depth-first for the first view of a given
 * type.
 */
package ru.mivevan.notepad;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the tests share: the notes root, fixture files written into it, and views found in a tree. */
final class TestFiles {
    private TestFiles() {
    }

    static File root() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Notepad");
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static File write(String path, String text) throws Exception {
        return write(new File(root(), path), text);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Tests the view itself first, then each child in index order, and returns null when
        // nothing matches; a matching parent is returned before any matching descendant.
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
