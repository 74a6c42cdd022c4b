package cn.xiaoneng.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.xiaoneng.log.Logger;

/**
 * Opens the database file given by name. onCreate runs the create statements; onUpgrade drops the
 * tables named in tableNames and creates them again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private String[] createTableSqls;
	private String[] tableNames;

	public DatabaseHelper(Context context, String name, int version, String[] createTableSqls, String[] tableNames) {
		// A null CursorFactory makes SQLite use its default cursor.
		super(context, name, null, version);
		this.createTableSqls = createTableSqls;
		this.tableNames = tableNames;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : createTableSqls) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.info("DatabaseHelper onUpgrade", oldVersion + "->" + newVersion);
		for (String table : tableNames) {
			// An upgrade loses every row of these tables, and onCreate then rebuilds them empty.
			db.execSQL("drop table if exists " + table);
		}
		onCreate(db);
	}
}
