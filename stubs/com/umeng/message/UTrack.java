/*
 * Stand-in/replacement for the UMeng push SDK's tracker (com.umeng.message.UTrack): no network; the
 * click/dismiss reports are dropped.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UTrack {

	private static UTrack instance;

	private UTrack() {
	}

	public static synchronized UTrack getInstance(Context context) {
		if (instance == null)
			instance = new UTrack();
		return instance;
	}

	public void setClearPrevMessage(boolean clearPrevMessage) {
	}

	public void trackMsgClick(UMessage message) {
	}

	public void trackMsgDismissed(UMessage message) {
	}
}
