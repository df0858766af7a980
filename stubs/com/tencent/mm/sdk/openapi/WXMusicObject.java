// Stand-in for the WeChat SDK's WXMusicObject: a shared song.
package com.tencent.mm.sdk.openapi;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
}
