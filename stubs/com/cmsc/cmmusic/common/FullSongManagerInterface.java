// Stand-in for the China Mobile music SDK (CMMusic): full-song purchase and download link. A
// billing stand-in: every call answers unpaid, with no download link. Only a test may call
// setPaid(true); no app, start or setting code calls it. Paid, the link is the song's audio on
// the server that the Java system property yunfm.server names (this machine).
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.DownloadResult;

public class FullSongManagerInterface {
	private static boolean sPaid = false;

	/** Test only: lets the calls that follow answer paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static void getFullSongDownloadUrlByNet(Context ctx, String musicId, boolean flag,
			CMMusicCallback<DownloadResult> cb) {
		RingbackManagerInterface.answer(cb, sPaid
				? new DownloadResult("0", "已付费", System.getProperty("yunfm.server") + "/files/a" + musicId + ".wav")
				: new DownloadResult("1", "未付费，没有下载地址", null));
	}
}
