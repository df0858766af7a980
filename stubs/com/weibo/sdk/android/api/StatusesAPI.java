// Stand-in for the Sina Weibo SDK's StatusesAPI: update() posts a status (with an optional
// picture URL) for the token's account and answers the new status as a JSON object.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.util.HashMap;
import java.util.Map;

public class StatusesAPI extends WeiboAPI {
	public StatusesAPI(Oauth2AccessToken token) {
		super(token);
	}

	public void update(String status, String imageUrl, RequestListener listener) {
		Map<String, Object> posted = new HashMap<String, Object>();
		posted.put("id", System.currentTimeMillis());
		posted.put("text", status);
		posted.put("original_pic", imageUrl);
		answer(posted, listener);
	}
}
