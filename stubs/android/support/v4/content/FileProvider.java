/*
 * Stand-in/replacement for the Android support library (android.support.v4.content.FileProvider): a small
 * ContentProvider that shares a file by its absolute path (a root path: the SDK's picture directory follows
 * external storage) as content://<authority>/root/<path> URIs, which the camera app writes a photo to.
 * Manifest entry:
 *   <provider android:name="android.support.v4.content.FileProvider"
 *       android:authorities="com.calderio.bdyc.fileprovider" android:exported="false"
 *       android:grantUriPermissions="true"/>
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {

	private static final String ROOT = "root";

	@Override
	public boolean onCreate() {
		return true;
	}

	/** A content:// URI for a file by its absolute path. */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority).appendPath(ROOT)
				.appendEncodedPath(Uri.encode(file.getAbsolutePath().substring(1), "/")).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(uri.getPath().substring(ROOT.length() + 1)),
				ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * Gives null; the library gives a MIME type from the file extension.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	/**
	 * Deletes nothing; the library deletes the file.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
