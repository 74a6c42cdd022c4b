/*
 * Stand-in/replacement for the JPush client SDK (cn.jpush.android.api.JPushInterface): no network. The
 * registration id is made once (random) and kept in the app's own preferences, so it stays the same for
 * the app's life on a device, as the real one does.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

	private static final String PREFS = "jpush_standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	/** Starts the push service; here it only makes sure the registration id exists. */
	public static void init(Context context) {
		getRegistrationID(context);
	}

	/**
	 * Never empty here; the real SDK can give empty before it registers.
	 */
	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_REGISTRATION_ID, null);
		if (id == null || id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		return id;
	}
}
