// Stand-in for the Renren SDK's Renren client: authorize() signs in a local Renren account kept
// on this device (its uid is made once and kept) and opens a session stored beside it, so it
// survives a restart; logout() closes the session. Answers come on the main thread. Nothing
// contacts a network.
package com.renren.api.connect.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.renren.api.connect.android.common.AbstractRequestListener;

import java.util.Random;
import java.util.UUID;

public class Renren {
	private final SharedPreferences mSession;

	public Renren(Context ctx) {
		mSession = ctx.getSharedPreferences("renren_sdk_session", Context.MODE_PRIVATE);
	}

	public void authorize(final AbstractRequestListener<Long> listener) {
		long uid = mSession.getLong("uid", 0);
		if (uid == 0) {
			uid = 100000000L + new Random().nextInt(900000000);
		}
		mSession.edit().putLong("uid", uid).putString("token", UUID.randomUUID().toString()).commit();
		final long finalUid = uid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(finalUid);
			}
		});
	}

	public boolean isSessionKeyValid() {
		return mSession.getString("token", "").length() > 0;
	}

	public void logout() {
		mSession.edit().remove("token").commit();
	}
}
