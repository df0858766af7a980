package fm.yun.radio.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fm.yun.radio.common.CommonModule;

public class CloseBroadcast extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent i) {
		// Any received broadcast is forwarded as these two separate actions, in this fixed order.
		CommonModule.sendBroadcst(ctx, "fm.yun.radio.playactivity.esc");
		CommonModule.sendBroadcst(ctx, "fm.yun.radio.radiophoneactivity.esc");
	}

}
