/*
 * Composes a text and shares the current station to Sina Weibo, Renren or both. The checkboxes
 * mark the selected platforms and follow their logins. onClickShare sends to each checked platform
 * and counts the sends in mShareCount; each send callback calls shareComplete, which closes the
 * screen only when every send succeeded. The draft is kept in UserInfo so it survives leaving, and
 * it is cleared after success.
 */
package fm.yun.radio.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;

import fm.yun.radio.common.AccessTokenKeeper;
import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.third.RenrenLogin;
import fm.yun.radio.common.third.SinaLogin;

import java.util.Calendar;

public class WeiboActivity extends Activity {

	static final int MSG_MAX_COUNT = 100;
	Oauth2AccessToken accessToken;
	int mShareCount = 0;
	boolean mResultRenren = true;
	boolean mResultSina = true;
	ProgressDialog mWaitDialog;
	
	TextView mTextTitle;
	EditText mEdit;
	CheckBox mBtnSina;
	CheckBox mBtnRenren;
	TextView mTextCount;
	SinaLogin mSinaLogin;
	RenrenLogin mRenrenLogin;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_weibo_activity);
		
		MobclickAgent.onEvent(this, "10015");

		mTextCount = (TextView) findViewById(R.id.textCount);

		mBtnSina = (CheckBox) findViewById(R.id.btn_share_sina);
		
		mEdit = (EditText) findViewById(R.id.edit_weibo);
		mEdit.setText(UserInfo.getShareWeibo(this));

		mTextTitle = (TextView) findViewById(R.id.text_title);
		String name = MusicUtils.getInstance().getMusicStationName();
		String title = String.format(getString(R.string.share_station_by_weibo), name);
		mTextTitle.setText(title);

		mEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// The counter shows the characters left, or in red how far the text runs over the
			// limit: 104 characters show 4.
			public void afterTextChanged(Editable s) {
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

		// 新浪微博分享
		accessToken = AccessTokenKeeper.readAccessToken(this);
		mSinaLogin = new SinaLogin(this) {
			@Override
			public void onLogin(boolean success, Oauth2AccessToken token, long uid) {
				if (success) {
					accessToken = token;
				}
				// The box follows the login outcome, so a failed login unchecks it.
				mBtnSina.setChecked(success);
			}

			@Override
			public void onSend(boolean result) {
				if (result) {
					mResultSina = true;
					shareComplete();
				} else {
					CommonModule.showToastShort(WeiboActivity.this, R.string.share_by_sina_fail);
					mResultSina = false;
					shareComplete();
				}
			}
		};

		if (accessToken == null) {
			mBtnSina.setChecked(false);
		} else {
			Calendar calendar = Calendar.getInstance();
			// A token with less than a second left counts as expired and is cleared.
			if (accessToken.getExpiresTime() - calendar.getTimeInMillis() < 1000) {
				mBtnSina.setChecked(false);
				AccessTokenKeeper.clear(this);
			} else {
				mBtnSina.setChecked(true);
			}
		}

		mRenrenLogin = new RenrenLogin(this) {
			@Override
			public void onLogin(boolean result, long uid) {
				mBtnRenren.setChecked(result);
			}

			@Override
			public void onSend(boolean result, String error) {
				// As in the Sina callback, shareComplete runs on success and failure alike, so
				// each reply lowers mShareCount by one.
				mResultRenren = result;
				if (result == false) {
					CommonModule.showToastLong(WeiboActivity.this, getString(R.string.share_by_renren_fail) + ", " + error);
				}
				shareComplete();
			}
		};

		// 人人分享
		mBtnRenren = (CheckBox) findViewById(R.id.btn_share_renren);
		mBtnRenren.setChecked(UserInfo.getRenrenLogined(this));
	}

	public void onClickCannel(View v) {
		onBackPressed();
	}

	public void onClickSina(View v) {
		if (mBtnSina.isChecked()) {
			accessToken = AccessTokenKeeper.readAccessToken(this);
			// With no stored token the box stays unchecked until onLogin checks it again after a
			// successful authorization.
			if (accessToken == null) {
				mBtnSina.setChecked(false);
				mSinaLogin.authorize();
			}
		}
	}

	public void onClickRenren(View v) {
		if (mBtnRenren.isChecked()) {
			mRenrenLogin.authorize();
		}
	}

	public void onClickShare(View v) {
		final String enter = mEdit.getText().toString();
		// Checks run in order: length over MSG_MAX_COUNT, then at least one platform; only after
		// both does anything get sent.
		if (enter.length() > MSG_MAX_COUNT) {
			CommonModule.showToastLong(this, R.string.enter_is_too_much);
		} else if (!mBtnSina.isChecked() && !mBtnRenren.isChecked()) {
			CommonModule.showToastLong(this, R.string.select_platform);
		} else {
			// The draft is stored before sending, so it is kept if a send fails.
			UserInfo.setShareWeibo(this, mEdit.getText().toString());
			mShareCount = 0;
			String listenString = CommonModule.getPlayingStationPresentation(this);
			// Sina gets the typed text, a space, the station presentation and the share URL in one
			// string. Renren gets them as separate fields, with R.string.renren_ok used when the
			// text is empty.
			String str = enter + " " + listenString;
			String listenUrl = CommonModule.createShareUrl(true);
			str += listenUrl;
			String imgUrl = CommonModule.getIconFromStation(this,
					MusicUtils.getInstance().getMusicStatioinId());

			if (mBtnSina.isChecked()) {
				mSinaLogin.send(str, imgUrl, accessToken);
				mShareCount++;
			}

			if (mBtnRenren.isChecked()) {
				mShareCount++;
				String enterRenren = mEdit.getText().toString();
				if (enterRenren.length() == 0) {
					enterRenren = getString(R.string.renren_ok);
				}
				mRenrenLogin.sendMsg(enterRenren, listenString, listenUrl, imgUrl);
			}

			// The user cannot cancel the wait dialog; shareComplete dismisses it.
			mWaitDialog = ProgressDialog.show(this, "", getString(R.string.wait_share), false, false);
			
			MobclickAgent.onEvent(this, "10018");
		}
	}

	private void shareComplete() {
		// With both platforms the count is 2. A failed Sina reply brings it to 1 and clears
		// mResultSina, and the Renren reply brings it to 0. The dialog then closes, but the screen
		// stays open because one send failed.
		if (--mShareCount <= 0) {
			mWaitDialog.cancel();
			if (mResultRenren && mResultSina) {
				finish();
				CommonModule.showToastShort(this, R.string.share_success);
				UserInfo.setShareWeibo(this, "");
			}
			// The flags are reset so the next attempt starts from success.
			mResultRenren = true;
			mResultSina = true;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		String enter = mEdit.getText().toString();
		// Empty text leaves any stored draft as it is.
		if (enter.length() > 0) {
			UserInfo.setShareWeibo(this, enter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 goes to the Renren login; every other code goes to the Sina login.
		if (requestCode == 100) {
			mRenrenLogin.onActivityResult(requestCode, resultCode, data);
		} else {
			if (mSinaLogin != null) {
				mSinaLogin.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
