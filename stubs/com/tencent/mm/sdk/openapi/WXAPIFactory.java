// Stand-in for the WeChat SDK's WXAPIFactory: makes an IWXAPI that acts as an installed WeChat
// client on this device. A request is accepted once the factory's app id is registered and the request
// carries a message with content; nothing leaves the device. Accepted requests are kept in sent,
// as the WeChat client would hold them.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	public static final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

	public static IWXAPI createWXAPI(Context ctx, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean mRegistered;

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean registerApp(String id) {
				mRegistered = id != null && id.equals(appId);
				return mRegistered;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				boolean ok = mRegistered && req.message != null && req.message.mediaObject != null;
				Log.d("WXAPI", "sendReq " + req.transaction + " scene " + req.scene + (ok ? " sent" : " refused"));
				if (ok) {
					sent.add(req);
				}
				return ok;
			}
		};
	}
}
