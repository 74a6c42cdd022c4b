/*
 * Stand-in/replacement for the Android support library (android.support.v4.content.ContextCompat): the
 * permission check and colour lookup, handed on to the framework Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	/**
	 * Needs API 23, unlike the library.
	 */
	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}
}
