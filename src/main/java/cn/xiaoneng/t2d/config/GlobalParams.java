/*
 * Keeps process-wide state in public static fields that any class can read or overwrite, and a
 * lazily created singleton that owns the recent-contact database helper and its DAO. initDatabase
 * swaps both for a given database name and version. decodeUserId splits a composite user id and
 * keeps its first segment, which LoginUser uses to find the site id.
 */
package cn.xiaoneng.t2d.config;

import android.content.Context;
import android.os.Environment;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.db.DatabaseHelper;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.t2d.storage.RecentContactDao;
import cn.xiaoneng.t2d.parse.ServerInfoParser;
import cn.xiaoneng.t2d.user.LoginUser;

import java.util.HashSet;
import java.util.UUID;

/**
 * 全局配置参数
 */
public class GlobalParams {
	public static boolean autoLogin = true; // 自动登录开关
	public static boolean debugMode = false;
	public static boolean crashReportEnabled = false;
	public static boolean logEnabled = false;

	public static LoginUser loginUser;
	public static String siteId;

	/**
	 * A UUID string is 36 characters, so substring(0, 23) keeps the first four hyphen-separated
	 * groups (8+1+4+1+4+1+4 = 23). The value is computed once, when the class loads.
	 */
	public static String deviceSessionId = UUID.randomUUID().toString().substring(0, 23); // 设备级别SessionID，同一个APP只会生成一个
	public static String currentUserId = null;
	public static String currentSiteKey = null;
	public static ServerInfoParser currentTag = null;
	/**
	 * Resolved when the class loads. The trailing slash lets callers append a file name directly.
	 */
	public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/examplechat/";

	public static int unreadTotal = 0;
	public static String customerId = null;
	public static String customerName = null;
	public static String customerIcon = null;
	public static String token = null;
	public static String lastMessage = null;

	public static String appKey = null;
	public static String appVersion = null;
	public static String deviceId = null;
	public static String machineId = null; // 机器码
	public static String ipAddress = null;
	public static String networkType = null;
	public static String countryCode = null;
	public static String visitorSource = null;
	public static String referrerUrl = null;
	public static String chatUrl = null;
	public static String tchatUrl = null;
	public static String t2dUrl = null;
	public static String pushToken = null;
	public static String sdkVersion = null;
	/**
	 * Being a set, adding the same user id twice leaves one entry.
	 */
	public static HashSet<String> blockedUsers = new HashSet<String>();
	public static int retryCount = 0;
	public static int pollCount = 0;
	public static int connectionState = 1;
	public static boolean networkReady = false;
	public static boolean isInitialized = false; // 是否被强制退出（isForceQuit）

	/**
	 * Assigned only in initDatabase, always together with dbManager, so a non-null dbManager
	 * implies a non-null dbHelper.
	 */
	public DatabaseHelper dbHelper = null;
	public RecentContactDao dbManager = null;
	/**
	 * Passed to DatabaseHelper as the only create statement. gender and age default to -1 and
	 * unreadcount to 0, the same as the matching BaseUserInfo field defaults.
	 */
	private final String createTableSql = "CREATE TABLE IF NOT EXISTS recentcontact (_id INTEGER PRIMARY KEY AUTOINCREMENT, guestuserid TEXT, guestusername TEXT, guestusericon TEXT, source TEXT, devicetype TEXT, gender INTEGER DEFAULT (-1), age INTEGER DEFAULT (-1), status INTEGER, city TEXT, transferorinvite INTEGER, usertype TEXT, isreport INTEGER, level INTEGER, sessionid TEXT, unreadcount INTEGER DEFAULT 0, recenttime TEXT, loginuserid TEXT, guestuserinfo TEXT, params1 TEXT, params2 TEXT, params3 TEXT, params4 TEXT, params5 TEXT, params6 TEXT)";

	private static GlobalParams onlyInstance;
	/** 唯一实例方法 **/
	public static GlobalParams getInstance() {
		// The first call constructs the instance and later calls return that same object.
		if (onlyInstance == null) {
			onlyInstance = new GlobalParams();
		}
		return onlyInstance;
	}

	private GlobalParams() {}

	/**
	 * Closes the previous user's database first only if a DAO already exists (not the shared
	 * DatabaseManager, which holds the chat database), then rebuilds helper and DAO; the final read
	 * opens the database so table creation runs now rather than on first query.
	 */
	public void initDatabase(Context context, String databaseName, int databaseVersion) {
		if (dbManager != null)
			dbHelper.close();

		String[] createTableSqls = {createTableSql};
		String[] tableNames = {"recentcontact"}; // 必须与上一行SQL语句对应
		
		dbHelper = new DatabaseHelper(context, databaseName, databaseVersion, createTableSqls, tableNames);
		dbManager = new RecentContactDao(dbHelper);

		dbHelper.getReadableDatabase();
	}

	/**
	 * String.split treats split as a regular expression. For example, "abc_ISME9754_T2D_42" split
	 * on "_ISME9754_T2D_" gives ["abc", "42"], so "abc" is returned. Without the separator, the
	 * whole string comes back.
	 */
	public String decodeUserId(String userID, String split) {
		Logger.debug("GlobalParams # decodeUserID # userID: " + userID + "; split: " + split);
		if (userID == null || userID.trim().length() <= 0)
			return null;

		// Trailing empty strings are dropped. An input equal to the separator yields an empty
		// array, so the length check returns null. A leading separator yields "" as the first
		// item, which callers must treat as blank.
		String[] items = userID.split(split);
		return items != null && items.length > 0 ? items[0] : null;
	}
}
