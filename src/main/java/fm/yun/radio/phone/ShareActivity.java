/*
 * Shares the playing station with someone by email. The form is pre-filled from saved user info
 * and a default message, the inputs are checked, and a background task posts them to the server
 * while a progress dialog blocks the screen. With no playing station the activity closes at once.
 * When the user is not logged in, it opens the login screen and closes on return if the user is
 * still not logged in.
 */
package fm.yun.radio.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.AsyncNetworkTask;
import fm.yun.radio.common.nettask.XmlDataBase;
import fm.yun.radio.phone.activity.UserLoginActivity;

import java.util.List;

import org.apache.http.NameValuePair;

public class ShareActivity extends Activity {
	private EditText mEditShareEmail, mEditShareName, mEditRecvName, mEditMsg;
	private TextView mTextCount, mTextStationName;
	static final int MSG_MAX_COUNT = 100;
	ProgressDialog mWaitDialog;
	/**
	 * An empty station id means nothing is playing; onCreate checks for this before building the
	 * layout.
	 */
	private String mStaId = "", mStaName = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "10017");
		mStaId = MusicUtils.getInstance().getMusicStatioinId();
		if (mStaId.equals("")) {
			Toast.makeText(this, R.string.share_no_station, Toast.LENGTH_SHORT).show();
			// In this case the activity closes without a layout ever being set.
			finish();
		} else {
			setContentView(R.layout.share_activity);
			
			mTextStationName = (TextView)findViewById(R.id.text_share_station);
			mStaName = MusicUtils.getInstance().getMusicStationName();
			String title = String.format(getString(R.string.share_title), mStaName);
			mTextStationName.setText(title);
			
			mEditShareName = (EditText)findViewById(R.id.edit_share_name);
			mEditShareName.setText(UserInfo.getShareName(this));
			
			mEditRecvName = (EditText)findViewById(R.id.edit_recv_name);
			mEditRecvName.setText(UserInfo.getShareRecvName(this));
			
			mEditMsg = (EditText)findViewById(R.id.edit_msg);
			mEditMsg.setText("这是我在 云.fm 上发现的电台，快来一起收听吧。");
			// The default message was set before this watcher was added, so the watcher reacts
			// only to later edits and the counter is set once by hand below.
			mEditMsg.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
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
			mTextCount = (TextView)findViewById(R.id.textCount);
			// Initial count for the default message; after this the watcher updates it and shows
			// overflow as a positive red number.
			mTextCount.setText(String.valueOf(MSG_MAX_COUNT - mEditMsg.getText().length()));
			
			mEditShareEmail = (EditText)findViewById(R.id.edit_share_email);
			mEditShareEmail.setText(UserInfo.getShareEmail(this));
			// Selecting the saved address lets the user type over it in one go.
			mEditShareEmail.selectAll();
			
			if (CommonModule.isLogining() == false) {
				Intent i = new Intent(this, UserLoginActivity.class);
				// onActivityResult ignores the request code and simply checks the login state
				// again.
				startActivityForResult(i, 1);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!CommonModule.isLogining()) {
			finish();
		}
	}

	public void onClickCannel(View v) {
		ShareActivity.this.finish();
	}

	public void onClickOk(View v) {
		String name = mEditShareName.getText().toString();
		// Checks run in order: name, then email, then message length. The first one that fails
		// shows its toast and returns, so no dialog or task starts.
		int errorCode = CommonModule.isShareName(name);
		if (errorCode != 0) {
			CommonModule.showToastLong(this, errorCode);
			return;
		}
		
		String email = mEditShareEmail.getText().toString();
		if (CommonModule.isEmail(email) != 0) {
			CommonModule.showToastLong(this, R.string.error_email);
			return;
		}
		
		String msg = mEditMsg.getText().toString();
		if (msg.length() > MSG_MAX_COUNT) {
			CommonModule.showToastLong(this, R.string.enter_over_100);
			return;
		}
		
		String recvName = mEditRecvName.getText().toString();
		
		// The dialog cannot be cancelled by the user; it stays up until onPostExecute cancels it.
		mWaitDialog = ProgressDialog.show(this, "", getString(R.string.wait_share), false, false);
		
		// The entries are saved before sending, so they pre-fill the form next time even if the
		// share fails.
		UserInfo.setShareEmailName(this, email, name, recvName);
		ShareTask shareTask = new ShareTask(this, mStaId, email, name, recvName, msg);
		
		shareTask.execute();
		MobclickAgent.onEvent(this, "10018");
	}
	
	public class ShareTask extends AsyncNetworkTask {
		
		static final int SHARE_FAIL = 0, SHARE_SUCCESS = 1;
		/**
		 * Stays -1 unless the post succeeds, in which case doInBackground stores the server status
		 * here.
		 */
		Integer mResult = -1;
		private String mStaId, mEmailTo, mHwId, mName, mRecvName, mMsg;
		
		public ShareTask(Activity ctx, String staId, String emailTo, String name, String recvName, String msg) {
			super(ctx);
			
			mStaId = staId;
			mEmailTo = emailTo;
			// The name, receiver name and message are encoded, while the station id and email are
			// passed as given.
			mName = CommonModule.encode(name);
			mHwId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			mRecvName = CommonModule.encode(recvName);
			mMsg = CommonModule.encode(msg);
		}
		
		@Override
		protected Void doInBackground(Void... param) {		
			String uri = CommonModule.getHttpShareUri();
			List<NameValuePair> postParams = CommonModule.getHttpShareParam(mStaId, mEmailTo, mName, mHwId, mRecvName, mMsg);
			Log.d("AsyncNetworkTask", "share "+uri+" post params "+mStaId+" "+mEmailTo+" "+mName+" "+mHwId);
			XmlDataBase.XmlBasicStatus xmlShare = new XmlDataBase.XmlBasicStatus();
			if (connectNetworkPost(xmlShare, uri, postParams)) {
				mResult = xmlShare.getResult();
				// The server status becomes the error code that connectServiceSuccess maps to a
				// message.
				mErrorCode = mResult;
			}
			
			return null;
		}
	
		@Override  
	    protected void onPostExecute(Void result) {
			// The screen closes only on success, but in every case the dialog is cancelled and the
			// message chosen by connectServiceSuccess, or set by the base class, is shown.
			if (connectServiceSuccess()) {
				ShareActivity.this.finish();
			}
			ShareActivity.this.mWaitDialog.cancel();
			CommonModule.showToastShort(mContext, mErrorMsg);
	    }
		
		@Override
		protected boolean connectServiceSuccess() {
			if (super.connectServiceSuccess()) {
				switch(mErrorCode) {
				case SHARE_FAIL:
					mErrorMsg = R.string.share_fail;
					break;
				case SHARE_SUCCESS:
					mErrorMsg = R.string.share_success;
					return true;
				}
			}
			return false;
		}
	}
}
