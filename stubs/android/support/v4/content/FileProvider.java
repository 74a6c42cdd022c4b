/*
 * Stand-in/replacement for the Android support library (android.support.v4.content.FileProvider): a small
 * ContentProvider that shares the app's files as content:// URIs. In place of an xml paths resource it has
 * fixed roots: "files", "cache", "external_files", "external_cache" (the app's own directories), "external"
 * (external storage) and "root" (the file system root). Manifest entry:
 *   <provider android:name="android.support.v4.content.FileProvider"
 *       android:authorities="com.calderio.bdyc.fileprovider" android:exported="false"
 *       android:grantUriPermissions="true"/>
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

	private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	@Override
	public boolean onCreate() {
		return true;
	}

	/** A content:// URI for a file under one of the roots; the longest root that holds the file names it. */
	public static Uri getUriForFile(Context context, String authority, File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		String bestName = null;
		String bestRoot = null;
		for (Map.Entry<String, File> root : roots(context).entrySet()) {
			String rootPath = canonical(root.getValue());
			if (rootPath == null)
				continue;
			if (path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) {
				if (bestRoot == null || rootPath.length() > bestRoot.length()) {
					bestName = root.getKey();
					bestRoot = rootPath;
				}
			}
		}
		if (bestName == null)
			throw new IllegalArgumentException("Failed to find configured root that contains " + path);

		String rest = path.substring(bestRoot.length());
		if (rest.startsWith("/"))
			rest = rest.substring(1);
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath(Uri.encode(bestName) + '/' + Uri.encode(rest, "/")).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		File file = fileFor(uri);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
			if (mime != null)
				return mime;
		}
		return "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = fileFor(uri);
		if (projection == null)
			projection = COLUMNS;
		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];
		int n = 0;
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[n] = col;
				values[n++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[n] = col;
				values[n++] = file.length();
			}
		}
		String[] c = new String[n];
		Object[] v = new Object[n];
		System.arraycopy(cols, 0, c, 0, n);
		System.arraycopy(values, 0, v, 0, n);
		MatrixCursor cursor = new MatrixCursor(c, 1);
		cursor.addRow(v);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return fileFor(uri).delete() ? 1 : 0;
	}

	private File fileFor(Uri uri) {
		String path = uri.getEncodedPath();
		if (path == null)
			throw new IllegalArgumentException("No path in " + uri);
		if (path.startsWith("/"))
			path = path.substring(1);
		int slash = path.indexOf('/');
		String name = Uri.decode(slash < 0 ? path : path.substring(0, slash));
		String rest = slash < 0 ? "" : Uri.decode(path.substring(slash + 1));
		File root = roots(getContext()).get(name);
		if (root == null)
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		File file = new File(root, rest);
		String rootPath = canonical(root);
		String filePath = canonical(file);
		if (rootPath == null || filePath == null
				|| !(filePath.equals(rootPath) || filePath.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")))
			throw new SecurityException("Resolved path jumped beyond configured root");
		return file;
	}

	private static Map<String, File> roots(Context context) {
		Map<String, File> roots = new LinkedHashMap<String, File>();
		roots.put("files", context.getFilesDir());
		roots.put("cache", context.getCacheDir());
		File externalFiles = context.getExternalFilesDir(null);
		if (externalFiles != null)
			roots.put("external_files", externalFiles);
		File externalCache = context.getExternalCacheDir();
		if (externalCache != null)
			roots.put("external_cache", externalCache);
		roots.put("external", Environment.getExternalStorageDirectory());
		roots.put("root", new File("/"));
		return roots;
	}

	private static String canonical(File file) {
		try {
			return file == null ? null : file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
	}
}
