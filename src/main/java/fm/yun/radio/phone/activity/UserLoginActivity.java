/*
 * Login screen on UserLoginBase that adds a close broadcast, an analytics event on login,
 * UserRegisterActivity as the register screen, a slide back transition and forwarding of activity
 * results to mLogin.
 */
package fm.yun.radio.phone.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.UserRegisterActivity;

public class UserLoginActivity extends UserLoginBase {
	public static final String RECEIVER_CLOSE = "UserLoginActivity_close";

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any component can close this screen by broadcasting RECEIVER_CLOSE while it exists, from
		// onCreate to onDestroy.
		mCloseReceiver = new CloseReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(RECEIVER_CLOSE);
		registerReceiver(mCloseReceiver, filter);
	}

	protected void onDestroy() {
		if (mCloseReceiver != null) {
			unregisterReceiver(mCloseReceiver);
		}
		super.onDestroy();
	}

	private CloseReceiver mCloseReceiver;

	public class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(RECEIVER_CLOSE)) {
				finish();
			}
		}
	}

	@Override
	protected Class<?> getRegisterActivityClass() {
		return UserRegisterActivity.class;
	}

	@Override
	public void onClickLogin(View v) {
		// Logs analytics event 10301 before the base login runs.
		MobclickAgent.onEvent(this, "10301");
		super.onClickLogin(v);
	}

	@Override
	public void onClickJumpToRegister(View v) {
		super.onClickJumpToRegister(v);
	}

	public void onClickBack(View v) {
		CommonModule.popSoftkeyboard(this, mEditName, false);
		onBackPressed();
	}

	public void onClickQQ(View v) {
		super.onClickQQ(v);
	}

	public void onClickSina(View v) {
		super.onClickSina(v);
	}

	public void onClickRenren(View v) {
		super.onClickRenren(v);
	}

	public void onBackPressed() {
		super.onBackPressed();
		// The slide transition applies to both the back key and onClickBack, which routes through
		// here.
		overridePendingTransition(R.anim.push_left_in,
				R.anim.push_right_out);
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Every result goes to mLogin; super.onActivityResult is not called.
		mLogin.onActivityResult(requestCode, resultCode, data);
    }
}
