// Stand-in for the China Mobile music SDK's (CMMusic) dual-SIM network probe: which SIM slots
// hold a SIM, the network-type label, and the slot that carries mobile data.
package com.qc.cmsc.cmmusic.init;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmsc.cmmusic.common.GetAppInfoInterface;

class QCNetMode {

	static boolean simInserted(Context c, int slot) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
	}

	/** One of the Constants labels, "" when offline. */
	static String WIFIorMOBILE(Context c) {
		return GetAppInfoInterface.getNetMode(c);
	}

	/** Slot of the SIM that carries mobile data, -1 for none. */
	static int simWhichConnected(Context c) {
		return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
	}
}
