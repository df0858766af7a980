package fm.yun.radio.common.third;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import fm.yun.radio.common.AccessTokenKeeper;

import java.io.IOException;

/**
 * Sina Weibo sign-in and posting. The token of a completed authorisation is kept with
 * AccessTokenKeeper, which the screens read as "Sina bound". Callbacks come on the main thread.
 */
public abstract class SinaLogin {
	private final Activity mActivity;

	public SinaLogin(Activity activity) {
		mActivity = activity;
	}

	public abstract void onLogin(boolean success, Oauth2AccessToken token, long uid);

	public abstract void onSend(boolean success);

	public void authorize() {
		Weibo.authorize(mActivity, new WeiboAuthListener() {
			@Override
			public void onComplete(Oauth2AccessToken token, long uid) {
				AccessTokenKeeper.keepAccessToken(mActivity, token);
				onLogin(true, token, uid);
			}
		});
	}

	/** The Weibo SDK here authorises without an activity, so no result is ever pending. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void logout() {
		AccessTokenKeeper.clear(mActivity);
	}

	public void send(String status, String imageUrl, Oauth2AccessToken token) {
		new StatusesAPI(token).update(status, imageUrl, new RequestListener() {
			@Override
			public void onComplete(String response) {
				onSend(true);
			}

			@Override
			public void onIOException(IOException e) {
				onSend(false);
			}

			@Override
			public void onError(WeiboException e) {
				onSend(false);
			}
		});
	}
}
