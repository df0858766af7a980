// Stand-in for the Sina Weibo SDK's OAuth2 authorisation: authorises a local account kept on
// this device (its uid is made once and kept), hands out a fresh token valid for 30 days,
// and answers on the main thread. Nothing contacts a network.
package com.weibo.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;
import java.util.UUID;

public class Weibo {
	static final long EXPIRES_IN_MS = 30L * 24 * 3600 * 1000;

	public static void authorize(Context ctx, final WeiboAuthListener listener) {
		SharedPreferences sp = ctx.getSharedPreferences("weibo_sdk_account", Context.MODE_PRIVATE);
		long uid = sp.getLong("uid", 0);
		if (uid == 0) {
			uid = 1000000000L + (long) (new Random().nextDouble() * 9000000000L);
			sp.edit().putLong("uid", uid).commit();
		}
		final long finalUid = uid;
		final Oauth2AccessToken token = new Oauth2AccessToken(UUID.randomUUID().toString().replace("-", ""),
				System.currentTimeMillis() + EXPIRES_IN_MS);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(token, finalUid);
			}
		});
	}
}
