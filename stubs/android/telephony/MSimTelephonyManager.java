// Stand-in for the dual-SIM framework class android.telephony.MSimTelephonyManager (the
// "phone_msim" service) that com.qc.cmsc.cmmusic.init.QCInitCmm3 casts to and reads by
// reflection. Stock Android has no "phone_msim" service, so there getSystemService gives null,
// QCInitCmm3 fails and QCInitCmmInterface falls back to the single-SIM InitCmm1. No instance
// is made, so the methods only give that reflection something to find.
package android.telephony;

public class MSimTelephonyManager {

	/** IMEI or MEID of the phone. */
	public String getDeviceId() {
		return null;
	}

	/** IMSI of the SIM in slot (0 or 1), null when the slot is empty. */
	public String getSubscriberId(Integer slot) {
		return null;
	}
}
