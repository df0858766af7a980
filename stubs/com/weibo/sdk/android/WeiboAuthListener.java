// Stand-in for the Sina Weibo SDK's authorisation callback: receives the token and user id
// of the account that was authorised.
package com.weibo.sdk.android;

public interface WeiboAuthListener {
	void onComplete(Oauth2AccessToken token, long uid);
}
