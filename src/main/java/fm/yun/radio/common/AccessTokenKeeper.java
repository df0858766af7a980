package fm.yun.radio.common;

import android.content.Context;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps the Sina Weibo token in the user data (UserInfo's Sina token keys). A stored token is
 * returned even when it has expired; the callers check the expiry themselves.
 */
public class AccessTokenKeeper {

	public static void keepAccessToken(Context ctx, Oauth2AccessToken token) {
		UserInfo.setSinaToken(ctx, token.getToken(), token.getExpiresTime());
	}

	public static Oauth2AccessToken readAccessToken(Context ctx) {
		String token = UserInfo.getSinaToken(ctx);
		return token.length() == 0 ? null : new Oauth2AccessToken(token, UserInfo.getSinaTime(ctx));
	}

	public static void clear(Context ctx) {
		UserInfo.setSinaToken(ctx, "", 0);
	}
}
