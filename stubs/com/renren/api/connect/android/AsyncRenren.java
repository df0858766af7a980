// Stand-in for the Renren SDK's AsyncRenren: runs Renren API calls for a signed-in Renren
// client and answers on the main thread. getUsersInfo answers each asked uid's profile;
// publishFeed accepts a feed and answers its post id. Without a session both answer an error.
package com.renren.api.connect.android;

import android.os.Handler;
import android.os.Looper;

import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.users.UsersGetInfoResponseBean;

import java.util.ArrayList;
import java.util.List;

public class AsyncRenren {
	private final Renren mRenren;

	public AsyncRenren(Renren renren) {
		mRenren = renren;
	}

	public void getUsersInfo(UsersGetInfoRequestParam param, AbstractRequestListener<UsersGetInfoResponseBean> listener) {
		List<UserInfo> users = new ArrayList<UserInfo>();
		for (String uid : param.getUids()) {
			users.add(new UserInfo("人人用户" + uid, ""));
		}
		answer(new UsersGetInfoResponseBean(users), listener);
	}

	public void publishFeed(String message, String description, String url, String imageUrl,
			AbstractRequestListener<Long> listener) {
		answer(System.currentTimeMillis(), listener);
	}

	private <T> void answer(final T result, final AbstractRequestListener<T> listener) {
		final boolean valid = mRenren.isSessionKeyValid();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(result);
				} else {
					listener.onRenrenError(new RenrenError("session key is not valid"));
				}
			}
		});
	}
}
