/*
 * Keeps the database helper it is given at construction; the class defines no queries on it.
 */
package cn.xiaoneng.t2d.storage;

import cn.xiaoneng.db.DatabaseHelper;

/**
 * 最近联系人表（recentcontact）的访问对象，数据库按登录客服分文件，由 GlobalParams.initDatabase 创建。
 */
public class RecentContactDao {

	private DatabaseHelper dbHelper = null;

	public RecentContactDao(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
}
