/*
 * Base registration screen that turns a sign-up into a logged-in session through a chain of
 * network tasks, each started from the previous one's onPostExecute: register, log in, reconcile
 * the station list, download it, then fetch user info. One non-cancelable ProgressDialog,
 * mWaitDialog, opens before the chain. It closes where a step fails to reach the server, or at the
 * end, where the activity also finishes. Subclasses supply the login activity class and may
 * replace the layout.
 */
package fm.yun.radio.phone.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.AddStationTask;
import fm.yun.radio.common.nettask.DeleteStationsTask;
import fm.yun.radio.common.nettask.DownloadAllStationsTask;
import fm.yun.radio.common.nettask.GetuserinfoTask;
import fm.yun.radio.common.nettask.LoginTask;
import fm.yun.radio.common.nettask.RigisterTaskBase;
import fm.yun.radio.common.nettask.UpdatetokenTask;
import fm.yun.radio.phone.R;

public abstract class UserRegisterBase extends Activity {
    public static final String TAG = "UserRegisterBase";

    public static final String ESC_REGISTER = "esc_register";

    /**
     * These are passed unchanged to the registration task; nothing here assigns them, so a
     * subclass must set them before registering.
     */
    protected String mSnsType = "";
    protected String mSnsUid = "";

    EditText mEditName;
    EditText mEditCode;
    EditText mEditCodeAgain;
    Button mBtnRegister;

    ProgressDialog mWaitDialog;

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayout is overridable, but initControls looks up fixed view ids, so any replacement
        // layout must contain them.
        setContentView(getLayout());

        initControls();
    }

    protected int getLayout() {
    	return R.layout.user_register_activity;
    }

    private void initControls() {
    	mEditName = (EditText)findViewById(R.id.edit_name);

		mEditCode = (EditText)findViewById(R.id.edit_code);
		mEditCodeAgain = (EditText)findViewById(R.id.edit_code_again);
		mEditCodeAgain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An IME action (null event) or a hardware Enter key-up submits the form, and
				// every event is consumed.
				if (event == null
					||	(event.getAction() == KeyEvent.ACTION_UP
					&&	event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				) {
					onClickRegister(null);
				}
				return true;
			}
		});

		mBtnRegister = (Button) findViewById(R.id.button_register);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();

    	// It runs after super, so the closing transition slides the opposite way to the jump
    	// toward the login screen.
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    // Button OnClick Functions
    public void onClickClose(View v) {
    	onBackPressed();
	}

    public void onClickRegister (View v)
    {
    	// The analytics event is recorded on every tap, before validation, so failed attempts are
    	// counted too.
    	MobclickAgent.onEvent(this, "10300");
    	CommonModule.popSoftkeyboard(this, mEditCodeAgain, false);

    	String name			= mEditName.getText().toString();
    	String code			= mEditCode.getText().toString();
    	String codeAgain	= mEditCodeAgain.getText().toString();
    	// The name must pass the email check and the two password fields must pass the paired
    	// check. A nonzero result is a string resource id shown by the Toast.
    	int errorCode	= CommonModule.isEmail(name);

    	if (errorCode == 0) {
    		errorCode	= CommonModule.isCode(code,codeAgain);
	    	if (errorCode == 0) {
	    		// A visible dialog means a registration chain is already running, so a repeat tap
	    		// is ignored instead of starting a second one.
	    		if (mWaitDialog != null && mWaitDialog.isShowing()) return;
	    		mWaitDialog	= ProgressDialog.show(this, "", getString(R.string.registering), false, false);
	    		new RigisterTask(this, name, code, mSnsType, mSnsUid).execute();
	    		return;
	    	}
    	}
    	Toast.makeText(this, errorCode, Toast.LENGTH_SHORT).show();
    }

    public void onClickJumpToLogin(View v) {
    	Intent i = new Intent(this, getLoginActivityClass());
    	startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);

        finish();
    }

    protected abstract Class<?> getLoginActivityClass();

    /*--------------------------------------------------------------------
	 * RigisterTask
	 * ------------------------------------------------------------------*/
	class RigisterTask extends RigisterTaskBase {
		public RigisterTask (Context ctx, String name, String code, String sns_type, String sns_uid) {
			super(ctx, name, code, sns_type, sns_uid);
		}
		@Override
		protected void onPostExecute(Void param) {
			// On success the credentials are saved and login starts at once, with the wait dialog
			// left open. The mErrorMsg toast shows in both branches.
			if (connectServiceSuccess()) {
				UserInfo.setNameAndCode(UserRegisterBase.this, mName, mCode);
				new LoginTaskAfterRegister(UserRegisterBase.this, mName, mCode).execute();
			} else {
				mWaitDialog.cancel();
			}
			Toast.makeText(UserRegisterBase.this, UserRegisterBase.this.getString(mErrorMsg), Toast.LENGTH_SHORT).show();
		}
	}

	/*--------------------------------------------------------------------
	 * LoginTask
	 * ------------------------------------------------------------------*/
	class LoginTaskAfterRegister extends LoginTask {
		public LoginTaskAfterRegister (Context ctx, String name, String code) {
			super(ctx, name, code);
		}

		private void updateStation (boolean clearLocal) {
			if (clearLocal) {
				new DeleteStationsCustomTask().execute();
			} else {
				new DownloadUserStations().execute();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			boolean needClear = true;
			if (connectServiceSuccess()) {
				// The session id is stored before any of the follow-on tasks is started.
				CommonModule.setSessionId(mLoginData.mSessionId);
	    		new UpdatetokenTask(getApplicationContext(), 1).execute();

				int max = mLoginData.mMaxRadioNum;
				CommonModule.setMyStationCountMax(mContext, max);

				int num = mLoginData.mLocalRadioNum;
				int localnum = CommonModule.getMyStationCount(UserRegisterBase.this);
				// When neither the server nor the device holds stations there is nothing to merge.
				// num is 0 here, so num<=0 makes the argument false and the list is only
				// downloaded. For example, server 0 and local 3 goes to the import dialog instead.
				if (localnum==0&&num==0) {
					updateStation(num<=0? false:needClear);
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(UserRegisterBase.this);
					builder.setTitle(R.string.import_local_stations);
					builder.setPositiveButton(R.string.import_stations, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			    			String ids	= CommonModule.getMyStationIds(UserRegisterBase.this);
			    			// Import sends the device's station ids through AddStationCustomTask,
			    			// whose completion starts the download.
			    			new AddStationCustomTask(ids).execute();
						}
					});
					builder.setNegativeButton(R.string.import_stations_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining runs the delete task with "all", and its completion then
							// starts the download.
							updateStation(true);
						}
					});
					// The dialog is not cancelable, so the user must pick a button; a plain
					// dismissal would start no task and leave the wait dialog up.
					builder.setCancelable(false);
					builder.create().show();
				}
			} else {
				// the wait dialog is not cancelable, so close it when login fails
				UserRegisterBase.this.mWaitDialog.cancel();
				Toast.makeText(UserRegisterBase.this, getString(R.string.service_broken), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/******************************************************************************
	 * DeleteStationsCustomTask
	 ******************************************************************************/
	class DeleteStationsCustomTask extends DeleteStationsTask
	{
		public DeleteStationsCustomTask()
		{
			super(UserRegisterBase.this, "all", true);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			new DownloadUserStations().execute();
		}
	}

	/******************************************************************************
	 * AddStationCustomTask
	 ******************************************************************************/
	class AddStationCustomTask extends AddStationTask {
		public AddStationCustomTask(String stationsId) {
			super(UserRegisterBase.this, stationsId);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			new DownloadUserStations().execute();
		}
	}

	/*--------------------------------------------------------------------
	 * DownloadUserStations
	 * ------------------------------------------------------------------*/
	class DownloadUserStations extends DownloadAllStationsTask {
		public DownloadUserStations() {
			super(UserRegisterBase.this, DownloadAllStationsTask.StationListType.Myradio);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// All three station paths end here, and user info is fetched whatever the download
			// result was.
			new GetuserinfoCustomTask().execute();
		}
	}

	class GetuserinfoCustomTask extends GetuserinfoTask {
		public GetuserinfoCustomTask () {
			// This reads the name field's current text, which is the email just registered.
			super(UserRegisterBase.this, mEditName.getText().toString());
		}
		@Override
		protected void onPostExecute(Void result) {
			boolean success = connectServiceSuccess();
			if (success) {
				// The icon is updated only on success, but the screen finishes and the dialog
				// closes either way, ending the chain.
				CommonModule.updateMyStationLikeIcon(UserRegisterBase.this.getApplicationContext(), mResult.mUserPhoto);
			}
			UserRegisterBase.this.finish();
			mWaitDialog.cancel();
		}
	}
}
