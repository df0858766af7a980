// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: an access token with its absolute
// expiry time in epoch milliseconds.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private final String mToken;
	private final long mExpiresTime;

	public Oauth2AccessToken(String token, long expiresTime) {
		mToken = token;
		mExpiresTime = expiresTime;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public boolean isSessionValid() {
		return mToken != null && mToken.length() > 0 && mExpiresTime > System.currentTimeMillis();
	}
}
