// Stand-in for the China Mobile music SDK's (CMMusic) GetAppInfo of this package: forwards to
// com.cmsc.cmmusic.common.GetAppInfoInterface, which opens that package's GetAppInfo.
package com.qc.cmsc.cmmusic.init;

import android.content.Context;

import com.cmsc.cmmusic.common.GetAppInfoInterface;

class GetAppInfo {

	static String getPackageName(Context c) {
		return GetAppInfoInterface.getPackageName(c);
	}

	/** Hex MD5 of the IMSI, "" for none. */
	static String getIMSI(String imsi) {
		return GetAppInfoInterface.getIMSI2(imsi);
	}

	static String getAppid(Context c) {
		return GetAppInfoInterface.getAppid(c);
	}

	static String getSign(Context c) {
		return GetAppInfoInterface.getSign(c);
	}

	static String getSDKVersion() {
		return GetAppInfoInterface.getSDKVersion();
	}
}
