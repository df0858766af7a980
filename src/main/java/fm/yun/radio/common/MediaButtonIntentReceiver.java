package fm.yun.radio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receiver for media button broadcasts (registered by MusicPlayServiceBase); turns a pressed
 * headset button into the service's play, pause or next action.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	/**
	 * Only key presses (ACTION_DOWN) count; other keys and releases are dropped.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String action = null;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			action = MusicUtils.getInstance().isPlaying() ? MusicPlayServiceBase.MUSIC_PAUSE
					: MusicPlayServiceBase.MUSIC_RESTORE;
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			action = MusicPlayServiceBase.MUSIC_RESTORE;
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			action = MusicPlayServiceBase.MUSIC_PAUSE;
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			action = MusicPlayServiceBase.MUSIC_NEXT;
			break;
		}
		if (action != null) {
			CommonModule.sendBroadcst(context, action);
		}
	}

}
