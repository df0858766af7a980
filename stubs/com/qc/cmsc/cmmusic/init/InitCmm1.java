// Stand-in for the China Mobile music SDK's (CMMusic) single-SIM init, the carrier sign-in that
// QCInitCmmInterface falls back to. A plain stand-in: it reads the phone's SIM as QCInitCmm3 does
// (no SIM -> "4", not a China Mobile SIM -> "3") and signs a China Mobile SIM in ("0") without
// asking any server.
package com.qc.cmsc.cmmusic.init;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Hashtable;

class InitCmm1 {

	static Hashtable<String, String> initCmm(Context c) {
		String imsi = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		Hashtable<String, String> ht = new Hashtable<String, String>();
		if (imsi == null || "".equals(imsi)) {
			ht.put("code", "4");
			ht.put("desc", "无SIM卡");
		} else if (imsi.substring(3, 5).matches("0[027]")) {
			ht.put("code", "0");
			ht.put("desc", "初始化成功");
		} else {
			ht.put("code", "3");
			ht.put("desc", "非中国移动SIM卡");
		}
		return ht;
	}

	/** True when the phone's SIM is signed in. */
	static boolean initCheck(Context c) {
		return "0".equals(initCmm(c).get("code"));
	}
}
