/*
 * Serves notes and backup files to other apps through content URIs, mapping each URI to a
 * FileEntry under the application's note root or backup root. buildUri and resolveEntry are
 * inverses: buildUri writes the entry's path relative to its root, with a backup marker when the
 * entry sits under the backup root, and resolveEntry strips the authority and marker to look the
 * entry up again. getType, openFile and query all begin with resolveEntry, so a URI that does not
 * resolve gives null or FileNotFoundException.
 */
package ru.mivevan.notepad;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import storage.FileEntry;
import util.FileUtils;

public class NotepadContentProvider extends ContentProvider {

	/**
	 * Maps a URI to a FileEntry. For this provider's authority, the path after the authority is
	 * resolved against notesRoot, or against backupRoot when it starts with "/__BACKUP__". Returns
	 * null for a null URI, a path that does not resolve, or one that resolves outside the chosen
	 * root. Other URIs go to FileUtils.fromPath.
	 */
	public static FileEntry resolveEntry(Context context, Uri uri) {
		if (uri == null)
			return null;
		// Only the authority is compared, so file paths and other providers' content URIs take the
		// FileUtils.fromPath branch.
		boolean isOwnAuthority = "ru.someuser.notepad.lite.provider".equals(uri.getAuthority());
		String path = uri.toString();
		if (isOwnAuthority) {
			path = path.substring("content://".length()
					+ "ru.someuser.notepad.lite.provider".length());
			App app = (App) context.getApplicationContext();
			// The marker is stripped before lookup, so "/__BACKUP__/x.txt" is looked up as
			// "/x.txt" in backupRoot.
			boolean isBackup = path.startsWith("/__BACKUP__");
			if (isBackup)
				path = path.substring("/__BACKUP__".length());
			FileEntry root = isBackup ? app.backupRoot : app.dbRoot;
			FileEntry entry = FileUtils.findByPath(root, path);
			// A failed lookup and an entry outside the chosen root both give null, which callers
			// treat as not found.
			if (entry == null || !FileUtils.isInside(entry, root))
				return null;
			return entry;
		} else {
			return FileUtils.fromPath(context, path);
		}
	}

	/**
	 * Builds the URI that resolveEntry maps back to the same entry. The relative path is appended
	 * right after the authority or marker with no separator added, so resolveEntry gets exactly
	 * that string back as its path.
	 */
	public static Uri buildUri(Context context, FileEntry entry) {
		App app = (App) context.getApplicationContext();

		// Backup is tested first; any entry not inside backupRoot is made relative to dbRoot.
		boolean backup = FileUtils.isInside(entry, app.backupRoot);
		FileEntry root = backup ? app.backupRoot : app.dbRoot;

		StringBuilder builder = new StringBuilder();
		builder.append("content://");
		builder.append("ru.someuser.notepad.lite.provider");
		if (backup)
			builder.append("/__BACKUP__");
		builder.append(FileUtils.getRelativePath(entry, root));

		return Uri.parse(builder.toString());
	}

	/**
	 * Columns that query returns when the caller passes a null projection.
	 */
	public static final String[] defaultProjection = new String[] {
			OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	@Override
	public final void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
	}

	@Override
	public final AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		return super.openAssetFile(uri, mode);
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		// TODO: Implement this to handle requests to delete one or more rows.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Takes the MIME type from the text after the last dot through MimeTypeMap, so "notes.txt"
	 * looks up "txt". A name with no dot, or an extension MimeTypeMap does not know, gives
	 * "application/octet-stream"; an unresolved URI gives null.
	 */
	@Override
	public final String getType(Uri uri) {
		FileEntry fileEntry = resolveEntry(getContext(), uri);
		if (fileEntry == null)
			return null;
		int index = fileEntry.getName().lastIndexOf('.');
		if (index >= 0) {
			String ext = fileEntry.getName().substring(index + 1);
			String type = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(ext);
			if (type != null)
				return type;
		}
		return "application/octet-stream";
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		// TODO: Implement this to handle requests to insert a new row.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public final boolean onCreate() {
		return true;
	}

	@Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		int fileMode = 0;
		FileEntry fileEntry = resolveEntry(getContext(), uri);
		if (fileEntry == null)
			throw new FileNotFoundException(String.valueOf(uri));
		// An entry backed by another content URI is opened through that provider with the caller's
		// mode string unchanged.
		if (fileEntry.getUri().getScheme().equals("content"))
			return getContext().getContentResolver().openFileDescriptor(
					fileEntry.getUri(), mode);
		else {
			// Maps the mode string to flags: "w" and "wt" create and truncate, "wa" creates and
			// appends, "rw" creates without truncating, "rwt" creates and truncates. Any other
			// string, such as "rwa", throws IllegalArgumentException rather than
			// FileNotFoundException.
			if ("r".equals(mode)) {
				fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
			} else if ("w".equals(mode) || "wt".equals(mode)) {
				fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
						| ParcelFileDescriptor.MODE_CREATE
						| ParcelFileDescriptor.MODE_TRUNCATE;
			} else if ("wa".equals(mode)) {
				fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
						| ParcelFileDescriptor.MODE_CREATE
						| ParcelFileDescriptor.MODE_APPEND;
			} else if ("rw".equals(mode)) {
				fileMode = ParcelFileDescriptor.MODE_READ_WRITE
						| ParcelFileDescriptor.MODE_CREATE;
			} else if ("rwt".equals(mode)) {
				fileMode = ParcelFileDescriptor.MODE_READ_WRITE
						| ParcelFileDescriptor.MODE_CREATE
						| ParcelFileDescriptor.MODE_TRUNCATE;
			} else {
				throw new IllegalArgumentException("Invalid mode: " + mode);
			}
			// The entry's URI path is used directly as the file-system path.
			return ParcelFileDescriptor.open(new File(fileEntry.getUri()
					.getPath()), fileMode);
		}
	}

	/**
	 * Returns one row holding only the recognised columns, in the caller's order; selection, its
	 * arguments and sortOrder are ignored.
	 */
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		FileEntry fileEntry = resolveEntry(getContext(), uri);
		if (fileEntry == null)
			return null;

		if (projection == null) {
			projection = defaultProjection;
		}

		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];
		int i = 0;
		// Unknown column names are skipped, so {"_data", SIZE} yields only SIZE, and i ends as the
		// count of columns kept.
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[i] = OpenableColumns.DISPLAY_NAME;
				values[i++] = fileEntry.getName();
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[i] = OpenableColumns.SIZE;
				values[i++] = fileEntry.length();
			}
		}

		// Trims both arrays to the columns actually filled; a projection with no recognised names
		// gives a cursor with no columns and one empty row.
		cols = Arrays.copyOf(cols, i);
		values = Arrays.copyOf(values, i);

		final MatrixCursor cursor = new MatrixCursor(cols, 1);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// TODO: Implement this to handle requests to update one or more rows.
		throw new UnsupportedOperationException("Not yet implemented");
	}

}
