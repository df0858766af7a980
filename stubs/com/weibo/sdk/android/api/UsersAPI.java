// Stand-in for the Sina Weibo SDK's UsersAPI: show(uid) answers the profile of the local
// account uid as a JSON object (screen_name, description, profile_image_url).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.util.HashMap;
import java.util.Map;

public class UsersAPI extends WeiboAPI {
	public UsersAPI(Oauth2AccessToken token) {
		super(token);
	}

	public void show(long uid, RequestListener listener) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("id", uid);
		user.put("screen_name", "微博用户" + uid);
		user.put("description", "");
		user.put("profile_image_url", "");
		answer(user, listener);
	}
}
