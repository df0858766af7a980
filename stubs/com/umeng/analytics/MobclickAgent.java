// Stand-in for the Umeng analytics SDK's MobclickAgent: the app reports events and page
// resume/pause; here they are only written to the log, nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context ctx, String eventId) {
		Log.d(TAG, "event " + eventId + " in " + ctx.getClass().getSimpleName());
	}

	public static void onResume(Context ctx) {
		Log.d(TAG, "resume " + ctx.getClass().getSimpleName());
	}

	public static void onPause(Context ctx) {
		Log.d(TAG, "pause " + ctx.getClass().getSimpleName());
	}
}
