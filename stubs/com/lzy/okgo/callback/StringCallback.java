/*
 * Stand-in/replacement for OkGo's StringCallback (2.x surface): the answer is the body text.
 */
package com.lzy.okgo.callback;

import okhttp3.Response;

public abstract class StringCallback extends AbsCallback<String> {

	@Override
	public String convertSuccess(Response response) throws Exception {
		return response.body().string();
	}
}
