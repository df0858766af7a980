package fm.yun.radio.common.third;

import android.app.Activity;
import android.content.Intent;

import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;

import fm.yun.radio.common.UserInfo;

/**
 * Renren sign-in and feed sharing. A completed authorisation sets UserInfo.setRenrenLogin, which
 * the screens read as "Renren bound". Callbacks come on the main thread.
 */
public abstract class RenrenLogin {
	public Renren mRenren;
	private final Activity mActivity;

	public RenrenLogin(Activity activity) {
		mActivity = activity;
		mRenren = new Renren(activity);
	}

	public abstract void onLogin(boolean success, long uid);

	public abstract void onSend(boolean success, String error);

	public void authorize() {
		mRenren.authorize(new AbstractRequestListener<Long>() {
			@Override
			public void onComplete(Long uid) {
				UserInfo.setRenrenLogin(mActivity, true);
				onLogin(true, uid);
			}

			@Override
			public void onRenrenError(RenrenError renrenError) {
				onLogin(false, 0);
			}

			@Override
			public void onFault(Throwable fault) {
				onLogin(false, 0);
			}
		});
	}

	/** The Renren SDK here authorises without an activity, so no result is ever pending. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void logout() {
		mRenren.logout();
		UserInfo.setRenrenLogin(mActivity, false);
	}

	public void sendMsg(String message, String description, String url, String imageUrl) {
		new AsyncRenren(mRenren).publishFeed(message, description, url, imageUrl, new AbstractRequestListener<Long>() {
			@Override
			public void onComplete(Long postId) {
				onSend(true, null);
			}

			@Override
			public void onRenrenError(RenrenError renrenError) {
				onSend(false, renrenError.getMessage());
			}

			@Override
			public void onFault(Throwable fault) {
				onSend(false, fault.getMessage());
			}
		});
	}
}
