/*
 * On any intent received, sends two broadcasts through CommonModule: first MusicPlayActivity's
 * escape message, then MainActivityPhone's escape message.
 */
package fm.yun.radio.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;

public class CloseBroadcast extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent i) {
		CommonModule.sendBroadcst(ctx, MusicPlayActivity.MSG_MUSIC_PLAY_ESC);
		CommonModule.sendBroadcst(ctx, MainActivityPhone.MSG_RADIO_PHONE_ESC);
	}

}
