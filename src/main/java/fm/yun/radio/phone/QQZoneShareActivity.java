/*
 * Lets the user write a message of up to 40 characters and share the playing station to QQ Zone
 * through QQLogin. Authorization starts as soon as the screen opens, and activity results are
 * passed on to QQLogin. A successful send closes the screen, and a failed one shows a toast.
 */
package fm.yun.radio.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.tauth.Tencent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.third.QQLogin;

public class QQZoneShareActivity extends Activity {
	final static int MSG_MAX_COUNT = 40;
	QQLogin mQQLogin;
	TextView mTextCount;
	EditText mEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_qqzone_activity);
		mTextCount = (TextView)findViewById(R.id.textCount);
		mEdit = (EditText)findViewById(R.id.edit_weibo);
		mEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows how many characters remain; past the limit it shows the
				// overflow as a positive number in red. Example: 45 characters gives 40 - 45 = -5,
				// shown as 5 in red.
				int enterLen = s.toString().length();
				int canEnter = MSG_MAX_COUNT - enterLen;
				if (canEnter < 0) {
					canEnter *= -1;
					mTextCount.setTextColor(getResources().getColor(R.drawable.font_red));
				} else {
					mTextCount.setTextColor(getResources().getColor(android.R.color.black));
				}
				mTextCount.setText(String.valueOf(canEnter));
			}
		});
		
		mQQLogin = new QQLogin(this) {
			
			@Override
			public void onSend(boolean result) {
				if (result) {
					QQZoneShareActivity.this.onBackPressed();
				} else {
					CommonModule.showToastLong(QQZoneShareActivity.this, "分享到QQ空间失败");
				}
			}
			
			@Override
			public void onLogin(boolean result, Tencent mTencent) {
			}
		};
		
		mQQLogin.authorize();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded whatever its request code, because the QQ authorization flow
		// reports back through it.
		mQQLogin.onActivityResult();
	}

	
	public void onClickShare(View v) {
		String enter = mEdit.getText().toString();
		// The watcher only colours the counter and never blocks typing, so the limit is enforced
		// here before sending.
		if (enter.length() > MSG_MAX_COUNT) {
			CommonModule.showToastLong(this, R.string.enter_is_too_much);
		} else {
			// Without a stored token the message is not sent; authorization is requested again
			// instead.
			if (UserInfo.getQQZoneToken(this) != null) {
				mQQLogin.sendMsg(
						enter, 
						CommonModule.getPlayingStationPresentation(this),
						CommonModule.createShareUrl(true),
						CommonModule.getIconFromStation(this, MusicUtils.getInstance().getMusicStatioinId()));
			} else {
				mQQLogin.authorize();
			}
		}
	}

	public void onClickCannel(View v) {
		onBackPressed();
	}
	
}
