/*
 * Stand-in/replacement for the UMeng/agoo Huawei channel registrar (org.android.agoo.huawei.HuaWeiRegister):
 * no network, registering does nothing.
 */
package org.android.agoo.huawei;

import android.content.Context;

public class HuaWeiRegister {

	public static void register(Context context) {
	}
}
