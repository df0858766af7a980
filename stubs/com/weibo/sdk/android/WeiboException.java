// Stand-in for the Sina Weibo SDK's WeiboException: the error a Weibo request reports.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
