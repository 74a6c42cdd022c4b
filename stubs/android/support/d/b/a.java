/*
 * Stand-in/replacement for the Android support library: android.support.d.b.a is the short name of the
 * permission checker; a(Context, String) = checkSelfPermission, handed on to ContextCompat.
 */
package android.support.d.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class a {

	/** checkSelfPermission(Context, String) */
	public static int a(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
