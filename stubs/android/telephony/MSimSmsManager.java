// Stand-in for the dual-SIM framework class android.telephony.MSimSmsManager that
// com.qc.cmsc.cmmusic.init.QCInitCmm3 sends its init SMS with. Sends through the standard
// SmsManager of the SIM in the given slot.
package android.telephony;

import android.app.PendingIntent;

public class MSimSmsManager {

	public static MSimSmsManager getDefault() {
		return new MSimSmsManager();
	}

	/** Sends text to dest from the SIM in slot subscription (0 or 1); the last int is unused. */
	public void sendTextMessage(String dest, String scAddress, String text, PendingIntent sent,
			PendingIntent delivered, int subscription, int unused) {
		SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getSubscriptionId(subscription))
				.sendTextMessage(dest, scAddress, text, sent, delivered);
	}
}
