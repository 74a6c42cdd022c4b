/*
 * Handler that forwards each message to a listener held through a weak reference, so the handler
 * does not keep the listener alive.
 */
package com.calderio.bdyc.common;

import android.os.Handler;
import android.os.Message;

import com.calderio.bdyc.listener.MessageListener;

import java.lang.ref.WeakReference;

public class WeakHandler<T extends MessageListener> extends Handler {

	protected WeakReference<T> reference;

	public WeakHandler(T listener) {
		reference = new WeakReference<T>(listener);
	}

	public T getReference() {
		return reference.get();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		T listener = getReference();
		// Messages that arrive after the listener is collected are dropped.
		if (listener != null) {
			listener.onMessage(msg);
		}
	}

}
