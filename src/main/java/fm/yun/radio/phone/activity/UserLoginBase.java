/*
 * Base login screen: it checks the typed name and password and hands them to a LoginByThirdparty
 * helper, sends the QQ, Sina and Renren buttons to the same helper, and opens a password-reset
 * dialog. The login flow and the reset task share one non-cancelable ProgressDialog, held in
 * mWaitDialog. The helper's callbacks close it when a step fails and after the user-info sync,
 * which also finishes the activity. Subclasses supply only the register activity class.
 */
package fm.yun.radio.phone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.logic.LoginByThirdparty;
import fm.yun.radio.common.nettask.ResetpassTask;
import fm.yun.radio.phone.R;

public abstract class UserLoginBase extends Activity {
    public static final String TAG = "UserLoginBase";

    protected EditText mEditName;
    protected EditText mEditCode;
    Button mBtnLogin;

    ProgressDialog mWaitDialog;

    /**
     * The user-info sync callback closes the dialog and finishes the screen whether or not it
     * succeeded; every other callback closes the dialog only on failure.
     */
    protected LoginByThirdparty mLogin = new LoginByThirdparty(this)
    {
		@Override
		protected void onLogin(boolean success) {
			if (!success) waitDialogCannel();
		}
		@Override
		protected void onSyncStation(boolean success) {
			if (!success) waitDialogCannel();
		}

		@Override
		protected void onSyncUserinfo(Boolean success) {
			waitDialogCannel();

			UserLoginBase.this.finish();
		}
		@Override
		protected void onLoginThird(boolean success) {
			if (success) {
				waitDialogShow();
			} else {
				waitDialogCannel();
			}
		}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_activity);

        initControls();
    }

    private void initControls() {
    	mEditName = (EditText)findViewById(R.id.edit_name);
		mEditName.setText(UserInfo.getName(this));
		mEditCode = (EditText)findViewById(R.id.edit_code);
		mEditCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event comes from an IME action such as Done, and a hardware Enter counts
				// only on key-up, so one press logs in once. Returning true consumes every event,
				// including the Enter key-down.
				if (event == null
					||	(event.getAction() == KeyEvent.ACTION_UP
					&&	event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				) {
					onClickLogin(null);
				}
				return true;
			}
		});

        mBtnLogin = (Button) findViewById(R.id.button_login);
    }

    // Button OnClick Functions
    public void onClickClose(View v)
    {
		finish();
	}

    public void onClickLogin (View v) {
    	CommonModule.popSoftkeyboard(this, mEditCode, false);
    	String name	= mEditName.getText().toString();
    	String code	= mEditCode.getText().toString();
    	// Each check returns 0 when the input passes, otherwise a string resource id, which the
    	// Toast below shows as the message.
    	int errorCode = CommonModule.isEmpty(name);

    	if (errorCode == 0) {
    		errorCode = CommonModule.isCode(code, code);
	    	if (errorCode == 0) {
	    		waitDialogShow();

	    		mLogin.loginEmail(name, code);

	    		// Returning skips the error toast; the dialog stays up until one of the helper
	    		// callbacks cancels it.
	    		return;
	    	}
    	}
    	Toast.makeText(this, errorCode, Toast.LENGTH_SHORT).show();
	}

    public void onClickQQ (View v) {
    	mLogin.loginQQ();
    }

    public void onClickSina (View v) {
    	mLogin.loginSina();
    }

    public void onClickRenren (View v) {
    	mLogin.loginRenren();
    }

	public void onClickJumpToRegister(View v)
    {
    	Intent i = new Intent(this, getRegisterActivityClass());
    	startActivity(i);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

        // Finishing stops login and register screens from piling up on the back stack as the user
        // switches between them.
        finish();
    }

	public void onClickFindCode(View v) {
		final LayoutInflater factory = LayoutInflater.from(this);
		final View textEntry = factory.inflate(R.layout.userlogin_dialog_reset_code, null);
		final EditText enter = (EditText)textEntry.findViewById(R.id.user_code);
		new AlertDialog.Builder(this)
			.setTitle("找回密码")
			.setView(textEntry)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String email = enter.getEditableText().toString();
					int errorMsg = CommonModule.isEmail(email);
					if (errorMsg==0) {
						// The task's constructor already shows the reset wait dialog, before
						// execute starts the request.
						new ResetPassCustomTask(email).execute();
					} else {
						CommonModule.showToastLong(UserLoginBase.this, errorMsg);
					}
					CommonModule.popSoftkeyboard(UserLoginBase.this, enter, false);
				}
			})
			.setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create()
			.show();
	}

    /*--------------------------------------------------------------------
	 * Wait dialog
	 * ------------------------------------------------------------------*/
	private void waitDialogShow() {
		// The dialog is non-cancelable, so only waitDialogCannel closes it; the guard keeps a
		// repeated call from stacking a second dialog over a visible one.
		if (mWaitDialog==null||!mWaitDialog.isShowing())
			mWaitDialog = ProgressDialog.show(this, "", getString(R.string.logining), false, false);
	}
	private void waitDialogShow(String msg) {
		if (mWaitDialog==null||!mWaitDialog.isShowing())
			mWaitDialog = ProgressDialog.show(this, "", msg, false, false);
	}
	private void waitDialogCannel () {
		// It can still be null, for example when onLoginThird reports failure before any dialog
		// was shown.
		if (mWaitDialog != null)
			mWaitDialog.cancel();
	}
    protected abstract Class<?> getRegisterActivityClass();

    /*--------------------------------------------------------------------
	 * ResetPassTask
	 * ------------------------------------------------------------------*/
	class ResetPassCustomTask extends ResetpassTask {
		public ResetPassCustomTask (String email) {
			super(UserLoginBase.this, email);
			waitDialogShow("正在重置密码");
		}
		@Override
		protected void onPostExecute(Void result) {
			waitDialogCannel();

			// The reply code is mapped only when the server was reached: 0 means the reset was
			// sent, 20 means no such account, and any other value is a generic failure. Otherwise
			// mErrorMsg keeps the value the base task set.
			if (connectServiceSuccess()) {
				switch (mErrorCode) {
				case 0:		mErrorMsg = R.string.reset_pass_ok;			break;
				case 20:	mErrorMsg = R.string.reset_pass_no_account;		break;
				default:	mErrorMsg = R.string.reset_pass_fail;			break;
				}
			}
			CommonModule.showToastLong(UserLoginBase.this, mErrorMsg);
		}
	}
}
