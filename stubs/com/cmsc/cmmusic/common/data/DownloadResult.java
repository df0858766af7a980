// Stand-in for the China Mobile music SDK (CMMusic): the answer of a full-song purchase, with the
// download link (null when the song is not paid for).
package com.cmsc.cmmusic.common.data;

public class DownloadResult extends Result {
	private final String mDownUrl;

	public DownloadResult(String code, String desc, String downUrl) {
		super(code, desc);
		mDownUrl = downUrl;
	}

	public String getDownUrl() {
		return mDownUrl;
	}
}
