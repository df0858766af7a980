// Stand-in for the dual-SIM framework class android.telephony.MSimTelephonyManager (the
// "phone_msim" service) that com.qc.cmsc.cmmusic.init.QCInitCmm3 casts to and reads by
// reflection. Stock Android has no "phone_msim" service, so there getSystemService gives null,
// QCInitCmm3 fails and QCInitCmmInterface falls back to the single-SIM InitCmm1. Built on a
// Context, it reads each slot's SIM through the standard TelephonyManager.
package android.telephony;

import android.content.Context;

public class MSimTelephonyManager {
	private final Context mContext;

	public MSimTelephonyManager(Context c) {
		mContext = c;
	}

	private TelephonyManager tm() {
		return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** IMEI or MEID of the phone. */
	public String getDeviceId() {
		return tm().getDeviceId();
	}

	/** IMSI of the SIM in slot (0 or 1), null when the slot is empty. */
	public String getSubscriberId(Integer slot) {
		SubscriptionInfo si = SubscriptionManager.from(mContext).getActiveSubscriptionInfoForSimSlotIndex(slot);
		return si == null ? null : tm().createForSubscriptionId(si.getSubscriptionId()).getSubscriberId();
	}
}
