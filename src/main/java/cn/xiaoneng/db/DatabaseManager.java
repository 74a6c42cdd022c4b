package cn.xiaoneng.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One database helper for the process. init replaces the helper (a new user or a new message
 * table); the DAOs reach the database through getInstance().
 */
public class DatabaseManager {

	private static DatabaseManager instance = null;
	private DatabaseHelper helper = null;

	public static synchronized void init(DatabaseHelper dbHelper) {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		// A repeated init only replaces the helper, so callers of getInstance() reach the new
		// database from then on.
		instance.helper = dbHelper;
	}

	public static synchronized DatabaseManager getInstance() {
		// Null until init has run once.
		return instance;
	}

	public synchronized SQLiteDatabase openWritableDatabase() {
		return helper.getWritableDatabase();
	}

	public synchronized SQLiteDatabase openReadableDatabase() {
		return helper.getReadableDatabase();
	}

	public synchronized void closeDatabase() {
		if (helper != null) {
			helper.close();
		}
	}

	public static boolean databaseExists(Context context, String name) {
		// This checks only the file, so it works before any helper exists.
		return context.getDatabasePath(name).exists();
	}
}
