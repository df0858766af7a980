// Stand-in for the China Mobile music SDK's (CMMusic) network-type probe: names the active
// connection "cmwap" or "cmnet" (mobile, by its APN), "wifi" or "other", and "" when offline.
// com.qc.cmsc.cmmusic.init.Constants holds the same labels.
package com.cmsc.cmmusic.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetMode {

	static String WIFIorMOBILE(Context c) {
		NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return "";
		}
		if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		String apn = ni.getType() == ConnectivityManager.TYPE_MOBILE ? ni.getExtraInfo() : null;
		if ("cmwap".equalsIgnoreCase(apn) || "cmnet".equalsIgnoreCase(apn)) {
			return apn.toLowerCase();
		}
		return "other";
	}
}
