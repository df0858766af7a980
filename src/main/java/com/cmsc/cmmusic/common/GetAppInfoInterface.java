/*
 * Public static pass-throughs that expose GetAppInfo's package-private helpers and NetMode's
 * network check outside the package, adding no logic of their own; getIMSI2 hashes a
 * caller-supplied string instead of reading the device subscriber ID.
 */
package com.cmsc.cmmusic.common;

import android.content.Context;

public class GetAppInfoInterface {

	public static String getAppid(Context mContext) {
		return GetAppInfo.getAppid(mContext);
	}

	public static String getSign(Context mContext) {
		return GetAppInfo.getSign(mContext);
	}

	public static String getPackageName(Context mContext) {
		return GetAppInfo.getPackageName(mContext);
	}

	public static String getSDKVersion() {
		return GetAppInfo.getSDKVersion();
	}

	public static String getNetMode(Context mContext) {
		return NetMode.WIFIorMOBILE(mContext);
	}

	public static String getIMSI(Context mContext) {
		return GetAppInfo.getIMSI(mContext);
	}
	public static String getIMSI2(String imsi) {
		return GetAppInfo.getIMSI(imsi);
	}
}
