package fm.yun.radio.common.third;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import fm.yun.radio.common.UserInfo;

import org.json.JSONObject;

/**
 * QQ sign-in and QZone sharing. A completed login is stored with UserInfo.setQQZoneToken, which
 * the screens read as "QQ bound". Callbacks come on the main thread.
 */
public abstract class QQLogin {
	private final Activity mActivity;
	private final Tencent mTencent = new Tencent();

	public QQLogin(Activity activity) {
		mActivity = activity;
	}

	public abstract void onLogin(boolean success, Tencent tencent);

	public abstract void onSend(boolean success);

	public void authorize() {
		mTencent.login(mActivity, new IUiListener() {
			@Override
			public void onComplete(JSONObject values) {
				UserInfo.setQQZoneToken(mActivity, values.optString("access_token"), values.optString("expires_in"),
						values.optString("openid"), String.valueOf(System.currentTimeMillis()));
				onLogin(true, mTencent);
			}

			@Override
			public void onError(String message) {
				onLogin(false, null);
			}
		});
	}

	/** The QQ SDK here logs in without an activity, so no result is ever pending. */
	public void onActivityResult() {
	}

	public void logout() {
		mTencent.logout();
		UserInfo.delQQZoneToken(mActivity);
	}

	public void sendMsg(String comment, String summary, String url, String imageUrl) {
		Bundle params = new Bundle();
		params.putString("comment", comment);
		params.putString("summary", summary);
		params.putString("url", url);
		params.putString("images", imageUrl);
		mTencent.shareToQzone(params, new IUiListener() {
			@Override
			public void onComplete(JSONObject response) {
				onSend(true);
			}

			@Override
			public void onError(String message) {
				onSend(false);
			}
		});
	}
}
