/*
 * Stand-in/replacement for OkGo's AbsCallback<T> (2.x surface): convertSuccess turns the HTTP answer into T
 * (on OkHttp's thread); onSuccess / onError / onCacheSuccess / onCacheError are delivered on the main thread.
 * This stand-in keeps no cache, so the two cache callbacks are never called by it.
 */
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class AbsCallback<T> {

	public abstract T convertSuccess(Response response) throws Exception;

	public abstract void onSuccess(T t, Call call, Response response);

	public void onError(Call call, Response response, Exception e) {
	}

	public void onCacheSuccess(T t, Call call) {
	}

	public void onCacheError(Call call, Exception e) {
	}
}
