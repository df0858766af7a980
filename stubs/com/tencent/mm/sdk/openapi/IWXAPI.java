// Stand-in for the WeChat SDK's IWXAPI: the handle the app registers with and sends a share
// request through.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
