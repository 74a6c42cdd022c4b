/*
 * Stand-in/replacement for the Android support library: android.support.d.b.a is the short name of the
 * permission checker; a(Context, String) = checkSelfPermission, handed on to the framework Context.
 */
package android.support.d.b;

import android.content.Context;
import android.os.Process;

public class a {

	/** checkSelfPermission(Context, String) */
	public static int a(Context context, String permission) {
		if (permission == null)
			throw new IllegalArgumentException("permission is null");
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
