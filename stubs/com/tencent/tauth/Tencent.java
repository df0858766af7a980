// Stand-in for the Tencent QQ SDK's Tencent client: login authorises a local QQ account kept on
// this device (its openid is made once and kept) with a fresh token; requestAsync answers
// "user/get_simple_userinfo" with that account's profile; shareToQzone accepts a share while the
// session is valid. Answers come on the main thread. Nothing contacts a network.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.open.HttpStatusException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers are built locally from fixed values rather than fetched from Tencent's servers, and the
 * params and httpMethod of requestAsync and the params of shareToQzone are ignored.
 */
public class Tencent {
	static final long EXPIRES_IN_S = 90L * 24 * 3600;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAccessToken;
	private long mExpiresAt;
	private String mOpenId;

	public void login(Activity activity, final IUiListener listener) {
		SharedPreferences sp = activity.getSharedPreferences("tencent_sdk_account", Context.MODE_PRIVATE);
		String openId = sp.getString("openid", "");
		if (openId.length() == 0) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			sp.edit().putString("openid", openId).commit();
		}
		mOpenId = openId;
		mAccessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		mExpiresAt = System.currentTimeMillis() + EXPIRES_IN_S * 1000;
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("ret", 0);
		values.put("openid", mOpenId);
		values.put("access_token", mAccessToken);
		values.put("expires_in", String.valueOf(EXPIRES_IN_S));
		answer(values, listener);
	}

	public String getOpenId() {
		return mOpenId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mExpiresAt > System.currentTimeMillis();
	}

	public void logout() {
		mAccessToken = null;
		mExpiresAt = 0;
		mOpenId = null;
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, final IRequestListener listener,
			final Object state) {
		// An invalid session fails with status text "401" and any other graph path with "404",
		// where the real SDK would send the request to that path.
		final String error = !isSessionValid() ? "401" : "user/get_simple_userinfo".equals(graphPath) ? null : "404";
		final Map<String, Object> user = new HashMap<String, Object>();
		user.put("ret", 0);
		user.put("msg", "");
		user.put("nickname", "QQ用户" + (mOpenId == null ? "" : mOpenId.substring(0, 6)));
		user.put("figureurl_qq_2", "");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					listener.onComplete(new JSONObject(user), state);
				} else {
					listener.onHttpStatusException(new HttpStatusException(error), state);
				}
			}
		});
	}

	public void shareToQzone(Bundle params, IUiListener listener) {
		Map<String, Object> share = new HashMap<String, Object>();
		share.put("ret", 0);
		share.put("share_id", String.valueOf(System.currentTimeMillis()));
		answer(share, listener);
	}

	private void answer(final Map<String, Object> reply, final IUiListener listener) {
		final boolean valid = isSessionValid();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(new JSONObject(reply));
				} else {
					listener.onError("not logged in");
				}
			}
		});
	}
}
