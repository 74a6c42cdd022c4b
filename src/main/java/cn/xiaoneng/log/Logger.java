/*
 * Sends every call to android.util.Log under one fixed tag; the paired names d/debug, i/info and
 * e/error/errorTagged each log at the same level.
 */
package cn.xiaoneng.log;

import android.util.Log;

/**
 * The SDK's one log: every call takes the parts of one line, which are joined with spaces.
 */
public class Logger {

	private static final String TAG = "xiaoneng";

	/**
	 * A space goes only between parts, so ("open", 3, null) becomes "open 3 null", and a call with
	 * no arguments logs an empty line.
	 */
	private static String join(Object... parts) {
		StringBuilder line = new StringBuilder();
		for (Object part : parts) {
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(part);
		}
		return line.toString();
	}

	public static void d(Object... parts) {
		Log.d(TAG, join(parts));
	}

	public static void debug(Object... parts) {
		Log.d(TAG, join(parts));
	}

	/**
	 * log is the only method that writes at verbose level.
	 */
	public static void log(Object... parts) {
		Log.v(TAG, join(parts));
	}

	public static void i(Object... parts) {
		Log.i(TAG, join(parts));
	}

	public static void info(Object... parts) {
		Log.i(TAG, join(parts));
	}

	public static void warn(Object... parts) {
		Log.w(TAG, join(parts));
	}

	public static void e(Object... parts) {
		Log.e(TAG, join(parts));
	}

	public static void error(Object... parts) {
		Log.e(TAG, join(parts));
	}

	public static void errorTagged(Object... parts) {
		Log.e(TAG, join(parts));
	}
}
