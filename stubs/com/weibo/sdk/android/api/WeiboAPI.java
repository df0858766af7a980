// Stand-in for the Sina Weibo SDK's API base: checks the token and answers a request on the
// main thread, with the JSON reply or an error. Nothing contacts a network.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import java.util.Map;

abstract class WeiboAPI {
	private final Oauth2AccessToken mToken;

	WeiboAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	void answer(final Map<String, Object> reply, final RequestListener listener) {
		final boolean valid = mToken != null && mToken.isSessionValid();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(new JSONObject(reply).toString());
				} else {
					listener.onError(new WeiboException("invalid_access_token"));
				}
			}
		});
	}
}
