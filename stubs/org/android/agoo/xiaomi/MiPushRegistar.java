/*
 * Stand-in/replacement for the UMeng/agoo Xiaomi channel registrar (org.android.agoo.xiaomi.MiPushRegistar):
 * no network, registering does nothing.
 */
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {

	public static void register(Context context, String appId, String appKey) {
	}
}
