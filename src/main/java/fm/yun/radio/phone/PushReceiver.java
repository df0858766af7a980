/*
 * Polls the server for a push message when a broadcast arrives, but only if push is switched on in
 * user settings and the active network is Wi-Fi. A fetch starts when more than 24 whole hours have
 * passed since the saved push time, or when it is a later day of the month at or after hour 9.
 * When the fetch task succeeds with a non-empty push id, it saves the push time, builds an intent
 * for the main activity carrying the type, id and message, and posts a notification that opens
 * that activity.
 */
package fm.yun.radio.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.GetPushTask;

import java.util.Calendar;

public class PushReceiver extends BroadcastReceiver {
	/**
	 * One hour in milliseconds; dividing the elapsed time by it truncates to whole hours.
	 */
	static final long IntervalMearsured = 60 * 60 * 1000;
	static final long IntervalTime = 24;
	static final long IntervalHourOfDay = 9;
	/**
	 * Indexed by push type codes 0 to 6; code -1 is mapped to createSta separately in
	 * translatePushType.
	 */
	public static final PushType[] sTYPE = {
		PushType.doNothing,
		PushType.mySta,
		PushType.publicSta,
		PushType.moodSta,
		PushType.setting,
		PushType.faq,
		PushType.social
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (UserInfo.getSwitchPush(context) == true) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return;
			NetworkInfo info = cm.getActiveNetworkInfo();	
			if (info == null)
				return;
			if (info.isConnectedOrConnecting() && info.getType() == ConnectivityManager.TYPE_WIFI) {
				long lastPushTime = UserInfo.getGetPushTime(context);
				Calendar calendarNow = Calendar.getInstance();
				CommonModule.updateSessionId(context);
				CommonModule.updateUUID(context);
				
				// Example: a last push 25.5 hours ago gives 25, which is greater than 24, so a
				// fetch starts; 24.9 hours gives 24, which is not greater, so the day check below
				// decides.
				if (((calendarNow.getTimeInMillis() - lastPushTime) / IntervalMearsured) > IntervalTime) {
					// The task outlives this onReceive call, so it is given the application
					// context rather than the receiver's context.
					new CustomGetpush(context.getApplicationContext()).execute();
				} else {
					Calendar calendarLast = Calendar.getInstance();
					calendarLast.setTimeInMillis(lastPushTime);
					int lastDay = calendarLast.get(Calendar.DAY_OF_MONTH);
					int nowDay = calendarNow.get(Calendar.DAY_OF_MONTH);
					int nowHour = calendarNow.get(Calendar.HOUR_OF_DAY);
					// Only the day of the month is compared, so a last push on the 31st and a
					// current date of the 1st do not count as a later day here; in that case only
					// the 24-hour branch can start a fetch.
					if (nowHour >= IntervalHourOfDay && nowDay > lastDay) {
						new CustomGetpush(context.getApplicationContext()).execute();
					}
				}
			}
		}
	}
	
	private void showNotification(Context ctx, String text, Intent startIntent) {
		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.defaults = Notification.DEFAULT_ALL;
		n.icon = R.drawable.ic_action_bar;
		
		n.when = System.currentTimeMillis();
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
		// 0, so the newest push's type, id and message reach the activity.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// setLatestEventInfo is gone from the SDK: the same title and tap target, set directly.
		n.extras.putCharSequence(Notification.EXTRA_TITLE, text);
		n.contentIntent = pi;
		// A fixed id is used, so a new push replaces the previous notification instead of adding
		// another.
		notificationManager.notify(R.layout.main_activity, n);
	}
	
	public enum PushType {
		createSta,
		doNothing,
		mySta,
		publicSta,
		moodSta,
		setting,
		faq,
		social
	}
	
	/**
	 * Maps the server's numeric string to a PushType: -1 gives createSta, 0 to 6 index sTYPE, and
	 * any other number or unparsable text, null included, gives doNothing. Example: "3" gives
	 * sTYPE[3], publicSta.
	 */
	PushType translatePushType(String typeStringNumber) {
		PushType type;
		try {
			int typeCode = Integer.valueOf(typeStringNumber);
			if (typeCode < -1 || typeCode > 6) {
				type = PushType.doNothing;
			} else if (typeCode == -1) {
				type = PushType.createSta;
			} else {
				type = sTYPE[typeCode];
			}
		} catch(Exception ex) {
			type = PushType.doNothing;
		}
		
		return type;
	}
	
	class CustomGetpush extends GetPushTask {
		public CustomGetpush(Context ctx) {
			super(ctx);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The push time is saved only on a successful call with a non-empty id, so an empty
			// reply leaves the next broadcast free to try again.
			if (connectServiceSuccess() && mResultData.mPushId.length() != 0) {
				UserInfo.setGetPushTime(mContext);
				Intent intentMain = new Intent(mContext, MainActivityPhone.class);
				intentMain.putExtra(MainActivityPhone.PUSH_TYPE, PushReceiver.this.translatePushType(mResultData.mPushType));
				intentMain.putExtra(MainActivityPhone.PUSH_ID, mResultData.mPushId);
				intentMain.putExtra(MainActivityPhone.PUSH_MSG, mResultData.mMsg);
				Log.d("", "push "+mResultData.mPushType+" "+mResultData.mPushId+" "+mResultData.mMsg);
				PushReceiver.this.showNotification(mContext, mResultData.mMsg, intentMain);
			}
		}
	}

}
