/*
 * Shows and edits two privacy flags of the signed-in account as two checkboxes: allowing follows
 * and allowing search. The boxes are first filled from the locally stored account, then refreshed
 * from the server when the network is available. mUserInfo is the shared account record that the
 * display reads and the user-update task sends. Each time the screen pauses while logged in, the
 * account and the current checkbox states are posted to the server. A successful privacy update is
 * followed by a fresh user-info request.
 */
package fm.yun.radio.phone.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.GetuserinfoTask;
import fm.yun.radio.common.nettask.UpdateprivacyTask;
import fm.yun.radio.common.nettask.UpdateuserTask;
import fm.yun.radio.phone.R;

public class PrivacyActivity extends Activity{

	GetuserinfoTaskCustom mGetInfoTask;
	CheckBox mCheckBoxAf;
	CheckBox mCheckBoxAs;
	
	/**
	 * Replaced in onCreate by the stored account and later by the server result; when no account
	 * is stored it is null and the checkboxes keep their layout defaults.
	 */
	GetuserinfoTask.XmlResultGetuserinfo mUserInfo = new GetuserinfoTask.XmlResultGetuserinfo();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.privacy_activity);
		
		MobclickAgent.onEvent(this, "10211");
		
		mCheckBoxAf = (CheckBox)findViewById(R.id.checkbox_af);
		mCheckBoxAs = (CheckBox)findViewById(R.id.checkbox_as);
		
		mUserInfo = UserInfo.getAccount(this);
		
		if(mUserInfo!=null)
			updateDisplayAccount();
		if(CommonModule.isNetworkAvailableToast(this)) {
			mGetInfoTask = new GetuserinfoTaskCustom();
			mGetInfoTask.execute();
		}
	}
	
	void updateDisplayAccount() {
		
		// A flag value of 1 means allowed; any other value leaves the box unchecked.
		mCheckBoxAf.setChecked(mUserInfo.mAllowFollow==1);
		mCheckBoxAs.setChecked(mUserInfo.mAllowSearch==1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		
		// Changes are saved on every pause rather than through a save button, so leaving or
		// backgrounding the screen commits them.
		if(CommonModule.isLogining()) {
			new UpdateuserTaskCustom().execute();
			
			int as = mCheckBoxAs.isChecked()?1:0;
			int af = mCheckBoxAf.isChecked()?1:0;
			new UpdateprivacyTaskCustom(getApplicationContext(), as, af).execute();
		}
	}
	
	//Event Handle
	public void onClickBack(View v) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	class UpdateprivacyTaskCustom extends UpdateprivacyTask {

		public UpdateprivacyTaskCustom(Context ctx, int as, int af) {
			super(ctx, as, af);
		}

		@Override
		protected void onPostExecute(Void result) {

			if (connectServiceSuccess()) {
				GetuserinfoTask getuserTask = new GetuserinfoTask(mContext, UserInfo.getAccount(PrivacyActivity.this).mEmail);
				getuserTask.execute();
			}
			else {
				showErrorMsg();
			}
			
		}
	}
	
	class GetuserinfoTaskCustom extends GetuserinfoTask {

		public GetuserinfoTaskCustom() {
			super(PrivacyActivity.this, UserInfo.getAccount(PrivacyActivity.this).mEmail);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing())
				return;
			
			if (connectServiceSuccess()) {
				mUserInfo = mResult;
				updateDisplayAccount();
			}
			else {
				PrivacyActivity.this.finish();
			}
		}
	}
	
	class UpdateuserTaskCustom extends UpdateuserTask {

		public UpdateuserTaskCustom() {
			super(PrivacyActivity.this, mUserInfo);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!connectServiceSuccess()) {
				showErrorMsg();
			}
		}
	}
}
