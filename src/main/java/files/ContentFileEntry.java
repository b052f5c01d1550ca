/*
 * Answers each file question by querying the content resolver for one column of the held Uri, so
 * every call goes to the provider and nothing is cached. The type, directory and file checks all
 * read the MIME type column and fall back to the resolver's type. Listing and creating go through
 * DocumentsContract, and only a Uri inside a tree can be listed. Each child is built in the same
 * tree with this entry as its parent, and a rename replaces the held Uri.
 */
package files;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;

import storage.FileEntry;

/**
 * A FileEntry behind a content:// Uri. A document inside a document tree (the notes root chosen
 * through the system folder picker) can be listed and can get children; any other content Uri
 * (a shared or opened document, this app's own provider) is a single document.
 */
public class ContentFileEntry extends FileEntry {
    /**
     * The application context is kept when there is one, so an entry does not hold on to an
     * activity.
     */
    public final Context context;
    public Uri uri;

    public ContentFileEntry(Context context, Uri uri) {
        this(null, context, uri);
    }

    public ContentFileEntry(FileEntry parent, Context context, Uri uri) {
        super(parent);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    private boolean inTree() {
        return DocumentsContract.isTreeUri(uri);
    }

    /**
     * Reads one column of the first row. A missing cursor, a missing column, a null value or any
     * exception gives null.
     */
    private String queryString(String column) {
        try (Cursor c = resolver().query(uri, new String[]{column}, null, null, null)) {
            int index = c == null ? -1 : c.getColumnIndex(column);
            if (index >= 0 && c.moveToFirst() && !c.isNull(index))
                return c.getString(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like queryString but for numbers. Every failure gives 0, so size, time and flags read
     * as 0 when unknown.
     */
    private long queryLong(String column) {
        try (Cursor c = resolver().query(uri, new String[]{column}, null, null, null)) {
            int index = c == null ? -1 : c.getColumnIndex(column);
            if (index >= 0 && c.moveToFirst() && !c.isNull(index))
                return c.getLong(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String rawType() {
        String type = queryString(Document.COLUMN_MIME_TYPE);
        // When the provider has no MIME type column, the resolver's getType answers instead.
        return type != null ? type : resolver().getType(uri);
    }

    private FileEntry child(Uri childUri) {
        return childUri == null ? null : new ContentFileEntry(this, context, childUri);
    }

    @Override
    public String getName() {
        String name = queryString(Document.COLUMN_DISPLAY_NAME);
        if (name == null) {
            // Without a display name the last segment of the Uri (or of the document id) is used.
            name = String.valueOf(uri.getLastPathSegment());
            // Keeps only the text after the last '/', since the segment can be a document id
            // holding slashes; for example "Notes/a.txt" gives "a.txt".
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        return name;
    }

    @Override
    public String getPath() {
        // Inside a tree the document id serves as the path; any other Uri is identified by its
        // full string.
        return inTree() ? DocumentsContract.getDocumentId(uri) : uri.toString();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getType() {
        String type = rawType();
        return Document.MIME_TYPE_DIR.equals(type) ? null : type;
    }

    @Override
    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(rawType());
    }

    @Override
    public boolean isFile() {
        String type = rawType();
        return type != null && !Document.MIME_TYPE_DIR.equals(type);
    }

    @Override
    public boolean exists() {
        try (Cursor c = resolver().query(uri, new String[]{Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            // The document exists when the provider returns at least one row; a query that throws
            // counts as missing.
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canRead() {
        // Both the read grant and the document's existence are required, so a revoked grant or a
        // deleted document reads as unreadable.
        return context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED && exists();
    }

    @Override
    public boolean canWrite() {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED)
            return false;
        // Any one of the write, delete or create-child flags is enough. When the flags cannot be
        // read, queryLong gives 0 and the answer is false.
        long flags = queryLong(Document.COLUMN_FLAGS);
        return (flags & (Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | Document.FLAG_DIR_SUPPORTS_CREATE)) != 0;
    }

    @Override
    public long lastModified() {
        return queryLong(Document.COLUMN_LAST_MODIFIED);
    }

    @Override
    public long length() {
        return queryLong(Document.COLUMN_SIZE);
    }

    @Override
    public FileEntry[] listFiles() {
        ArrayList<FileEntry> entries = new ArrayList<>();
        if (inTree()) {
            // Children are queried by this document's id inside the tree. Each returned id is
            // turned back into a document Uri of the same tree, so the child stays covered by the
            // tree's grant.
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            try (Cursor c = resolver().query(children, new String[]{Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
                while (c != null && c.moveToNext())
                    entries.add(child(DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A Uri outside a tree, or a failed query, yields an empty array, never null.
        return entries.toArray(new FileEntry[0]);
    }

    @Override
    public FileEntry createFile(String mimeType, String name) {
        try {
            // A null Uri from the provider becomes a null entry through child.
            return child(DocumentsContract.createDocument(resolver(), uri, mimeType, name));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public FileEntry createDirectory(String name) {
        return createFile(Document.MIME_TYPE_DIR, name);
    }

    @Override
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(resolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean renameTo(String name) {
        try {
            Uri renamed = DocumentsContract.renameDocument(resolver(), uri, name);
            if (renamed == null)
                return false;
            // The provider may give the document a new Uri, and this entry uses it for all later
            // queries.
            uri = renamed;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
