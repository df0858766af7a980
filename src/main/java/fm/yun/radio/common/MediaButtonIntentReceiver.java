package fm.yun.radio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for media button broadcasts; currently ignores them.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	/**
	 * Every media button broadcast is dropped; nothing is read from the intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
