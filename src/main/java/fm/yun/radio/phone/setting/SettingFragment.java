/*
 * Implements a settings screen that shows the app version and account name, binds or unbinds Sina
 * Weibo, Renren and QQ accounts, sets a sleep timer, picks the liked-song cache option and toggles
 * push. Each settings row forwards its tap to a widget or opens another activity. Before a
 * third-party flow starts, mBinderType records which flow it is, so that onActivityResult can pass
 * the result to the helper that started it. The helpers' callbacks and the mLogin callbacks then
 * show or hide the per-provider "logged in" labels and a wait dialog. onResume reads the stored
 * state again each time the screen returns.
 */
package fm.yun.radio.phone.setting;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;

import fm.yun.radio.common.AccessTokenKeeper;
import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.logic.LoginByThirdparty;
import fm.yun.radio.common.nettask.GetuserinfoTask;
import fm.yun.radio.common.third.QQLogin;
import fm.yun.radio.common.third.RenrenLogin;
import fm.yun.radio.common.third.SinaLogin;
import fm.yun.radio.phone.CloseBroadcast;
import fm.yun.radio.phone.DownloadSong;
import fm.yun.radio.phone.FeedbackActivity;
import fm.yun.radio.phone.HelpActivity;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.tabitem.FAQActivity;

import java.util.Calendar;

public class SettingFragment extends Fragment {
	public static final String TAG = "SettingActivity";

	/**
	 * These widgets and helpers are assigned in onCreateView, so the listeners that use them only
	 * work once the view exists.
	 */
	CheckBox		mCheckBoxPush;
	Spinner			mSpinner;
	Spinner			mSpinnerCache;
	ProgressDialog	mWaitDialog;
	SinaLogin 		mSinaLogin;
	QQLogin 		mQQLogin;
	RenrenLogin 	mRenrenLogin;
	TextView		mTextVersion;
	TextView		mTextAccount;
	
	/**
	 * A logged-in user goes to the profile editor and anyone else goes to the login screen, both
	 * with the same slide transition.
	 */
	private View.OnClickListener onClickAccount = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	Intent intent;
			if(CommonModule.isLogining()) {
				intent = new Intent(getActivity(), UpdateuserActivity.class);
			} else {
				intent = new Intent(getActivity(), UserLoginActivity.class);
			}
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
    };
    
	private View.OnClickListener onClickTimerClose = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	MobclickAgent.onEvent(getActivity(), "10202");
			// The whole row acts as the spinner, and performClick opens its dropdown.
			mSpinner.performClick();
		}
    };
    
	private View.OnClickListener onClickClosePush = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
			// Toggling the checkbox this way also fires its change listener, so the preference is
			// saved just as for a direct tap.
			mCheckBoxPush.performClick();
		}
    };
    
	private View.OnClickListener onClickCacheSong = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	mSpinnerCache.performClick();
		}
    };
	
	private View.OnClickListener onClickHelp = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	CommonModule.startActivity(getActivity(), HelpActivity.class);
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
    };
    
	private View.OnClickListener onClickPrivacy = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
			// Privacy settings need an account, so a user who is not logged in only gets a toast.
			if(CommonModule.isLogining()) {
				CommonModule.startActivity(getActivity(), PrivacyActivity.class);
				getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			} else {
				CommonModule.showToastLong(getActivity(), "你还没有登陆");
			}
		}
    };
    
	private View.OnClickListener onClickFeedback = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	CommonModule.startActivity(getActivity(), FeedbackActivity.class);
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
    };
    
	private View.OnClickListener onClickFAQ = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	CommonModule.startActivity(getActivity(), FAQActivity.class);
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
    };
    
	private View.OnClickListener onClickSina = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	MobclickAgent.onEvent(getActivity(), "10201");
    		// A stored Sina token means the account is already linked, so the tap offers to remove
    		// the link instead of starting a new one.
    		Oauth2AccessToken tokenSina = AccessTokenKeeper.readAccessToken(getActivity());
			if(tokenSina == null) {
				if(CommonModule.isLogining()) {
					// This is set before authorize so that onActivityResult routes the returned
					// result to mSinaLogin rather than to mLogin.
					mBinderType = BinderType.bindSina;
					mSinaLogin.authorize();
				} else {
					new AlertDialog.Builder(getActivity()).setTitle("通过新浪微博账号登陆？")
	    			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
	    	        {
	    	            public void onClick(DialogInterface dialog, int whichButton)
	    	            {
	    	            	// This is set only after the user confirms, so cancelling the dialog
	    	            	// leaves the previous routing unchanged.
	    	            	mBinderType = BinderType.loginSina;
	        				mLogin.loginSina();
	    	        	}
	    			})
	    			.setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener()
	    	        {
	    	            public void onClick(DialogInterface dialog, int whichButton)
	    	            {
	    	        	}
	    	        }).create().show();
				}
			} else {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	    builder.setTitle(R.string.ready_login_out_sina);
	    		builder.setPositiveButton(R.string.remove_binder, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				// The label is hidden right after logout because no login callback reports
	    				// an unbinding.
	    				mSinaLogin.logout();
	        			showSinaLogined(false);
	    			}
	    			});
	    		builder.setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				
	    			}
	    			});
	    		builder.create().show();
			}
		}
    };
    
	private View.OnClickListener onClickRenren = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	MobclickAgent.onEvent(getActivity(), "10201");
    		// Renren link state comes from a stored flag, not from a token as for Sina and QQ.
    		if(UserInfo.getRenrenLogined(getActivity())) {
    			new AlertDialog.Builder(getActivity()).setTitle(R.string.ready_login_out_renren)
    			.setPositiveButton(R.string.remove_binder, new DialogInterface.OnClickListener()
    	        {
    	            public void onClick(DialogInterface dialog, int whichButton)
    	            {
        				mRenrenLogin.logout();
            			showRenrenLogined(false);
    	        	}
    			})
    			.setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener()
    	        {
    	            public void onClick(DialogInterface dialog, int whichButton)
    	            {
    	        	}
    	        }).create().show();
    		} else {
    			if(CommonModule.isLogining()) {
    				mBinderType = BinderType.bindRenren;
    				mRenrenLogin.authorize();
    			} else {
    				new AlertDialog.Builder(getActivity()).setTitle("通过人人账号登陆？")
	    			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
	    	        {
	    	            public void onClick(DialogInterface dialog, int whichButton)
	    	            {
	    	            	mBinderType = BinderType.loginRenren;
	        				mLogin.loginRenren();
	    	        	}
	    			})
	    			.setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener()
	    	        {
	    	            public void onClick(DialogInterface dialog, int whichButton)
	    	            {
	    	        	}
	    	        }).create().show();
    			}
    		}
		}
    };
    
	private View.OnClickListener onClickQQZone = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
    		// A non-null stored token array counts as linked; its contents are not inspected here.
    		String[] QQZoneToken = UserInfo.getQQZoneToken(getActivity());
			if(QQZoneToken != null) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.ready_login_out_qqzone)
    			.setPositiveButton(R.string.remove_binder, new DialogInterface.OnClickListener()
    	        {
    	            public void onClick(DialogInterface dialog, int whichButton)
    	            {
    	            	mQQLogin.logout();
    	    			showQQZoneLogined(false);
    	        	}
    			})
    			.setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener()
    	        {
    	            public void onClick(DialogInterface dialog, int whichButton)
    	            {
    	        	}
    	        }).create().show();
			} else {
			 	if(CommonModule.isLogining()) {
			 		// Linking needs an existing app account; a logged-out user is asked instead
			 		// whether to sign in with QQ through mLogin.
			 		mBinderType = BinderType.bindQQZone;
			 		mQQLogin.authorize();
				} else {
					new AlertDialog.Builder(getActivity()).setTitle("通过QQ账号登陆？")
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		    	        {
		    	            public void onClick(DialogInterface dialog, int whichButton)
		    	            {
		    	            	mBinderType = BinderType.loginQQZone;
		    					mLogin.loginQQ();
		    	        	}
		    			})
		    			.setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener()
		    	        {
		    	            public void onClick(DialogInterface dialog, int whichButton)
		    	            {
		    	        	}
		    	        }).create().show();
		         }
			}
		}
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// mLogin is created with the fragment, but it needs the host activity before any
    	// third-party login can start from the listeners below.
    	mLogin.setActivity(getActivity());
        View v = inflater.inflate(R.layout.setting_fragment, null);

        MobclickAgent.onEvent(getActivity(), "10104");
        mTextVersion = (TextView)v.findViewById(R.id.text_version);
        mTextVersion.setText(CommonModule.getAppVersionName(getActivity()));
        mTextAccount = (TextView)v.findViewById(R.id.text_account);
        
        // Renren results only toggle the linked label, and send results are ignored.
        mRenrenLogin = new RenrenLogin(getActivity()) {

			@Override
			public void onLogin(boolean result, long uid) {
				showRenrenLogined(result);
			}

			@Override
			public void onSend(boolean result, String error) {
			}
        };
          
        // Unlike the other helpers, QQ also toggles the linked label from send results.
        mQQLogin = new QQLogin(getActivity()) {

			@Override
			public void onLogin(boolean result, Tencent tencent) {
				showQQZoneLogined(result);
			}

			@Override
			public void onSend(boolean result) {
				showQQZoneLogined(result);
			}

        	
        };
        
        mCheckBoxPush = (CheckBox)v.findViewById(R.id.checkBoxPush);
        
        // The checkbox shows the opposite of the stored switch: a stored true appears unchecked,
        // and checking the box stores false.
        mCheckBoxPush.setChecked(!UserInfo.getSwitchPush(getActivity()));
        mCheckBoxPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserInfo.setSwitchPush(getActivity(), !isChecked);
			}
		});
        
        mSpinnerCache = (Spinner)v.findViewById(R.id.checkBoxCacheSong);
        ArrayAdapter<CharSequence> adapterCache = ArrayAdapter.createFromResource(
                getActivity(), R.array.setting_cache, android.R.layout.simple_spinner_item);
        adapterCache.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCache.setAdapter(adapterCache);
        
        // The stored value is used directly as a position in R.array.setting_cache, so that
        // array's order must match what the stored value means.
        mSpinnerCache.setSelection(UserInfo.getCacheLikedSong(getActivity()), false);
        mSpinnerCache.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				UserInfo.setCacheLikedSong(getActivity(), position);
				// The choice is stored before the downloader starts, so it runs after every new
				// selection with the new value already saved.
				DownloadSong.getInstance(getActivity().getApplicationContext()).start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
                
        mSinaLogin = new SinaLogin(getActivity()) {

			@Override
			public void onLogin(boolean success, Oauth2AccessToken token, long uid) {
				showSinaLogined(success);
			}

			@Override
			public void onSend(boolean result) {

			}
		};
		
        mSpinner = (Spinner)v.findViewById(R.id.spinner_timeroff);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.timer_off_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        mSpinner.setSelection(UserInfo.getTimerClose(getActivity()), false);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Indexed by spinner position; entry 0 means no timer
				int[] calendarField = {0, Calendar.MINUTE, Calendar.MINUTE, Calendar.HOUR, Calendar.HOUR, Calendar.HOUR, Calendar.HOUR};
				// Both arrays must hold one entry per item in R.array.timer_off_options, or a
				// higher position throws. For example, position 2 adds 30 minutes and position 6
				// adds 5 hours to the current time.
				int[] calendarValue = {0, 10, 30, 1, 2, 3, 5};
				AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(getActivity(), CloseBroadcast.class);
				// The fixed request code and identical intent give a matching PendingIntent on
				// every selection, so am.set replaces any earlier timer and am.cancel can remove
				// it.
				PendingIntent send = PendingIntent.getBroadcast(getActivity(), R.layout.setting_fragment, intent, 0);
		    	// Position 0 takes back a timer set before.
		    	if(position > 0) {
			        Calendar cal = Calendar.getInstance();
			        cal.setTimeInMillis(System.currentTimeMillis());  
			        cal.add(calendarField[position], calendarValue[position]);
			        // RTC_WAKEUP uses wall-clock time and wakes the device when the timer fires.
			        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), send);
		    	} else {
		    		am.cancel(send);
		    	}
		    	// The position is saved in every case, including 0, so the spinner reopens on the
		    	// last choice.
		    	UserInfo.setTimerClose(getActivity(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
		// Each row is a larger tap target that delegates to its widget or screen.
		v.findViewById(R.id.layout_account).setOnClickListener(onClickAccount);
		v.findViewById(R.id.layout_privacy).setOnClickListener(onClickPrivacy);
		v.findViewById(R.id.layout_sina).setOnClickListener(onClickSina);
		v.findViewById(R.id.layout_renren).setOnClickListener(onClickRenren);
		v.findViewById(R.id.layout_qqzone).setOnClickListener(onClickQQZone);
		v.findViewById(R.id.layout_timer_close).setOnClickListener(onClickTimerClose);
		v.findViewById(R.id.layout_cache_song).setOnClickListener(onClickCacheSong);
		v.findViewById(R.id.layout_close_push).setOnClickListener(onClickClosePush);
		v.findViewById(R.id.layout_feedback).setOnClickListener(onClickFeedback);
		v.findViewById(R.id.layout_faq).setOnClickListener(onClickFAQ);
		v.findViewById(R.id.layout_help).setOnClickListener(onClickHelp);
        return v;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	MobclickAgent.onResume(getActivity());
    	// The account label is refreshed on every resume because login can complete in another
    	// activity. An empty name is shown when logged in but no account info is stored.
    	if(CommonModule.isLogining()) {
    		GetuserinfoTask.XmlResultGetuserinfo info = UserInfo.getAccount(getActivity());
    		if(info != null) {
    			mTextAccount.setText(info.mName);
    		} else {
    			mTextAccount.setText("");
    		}
    	} else {
    		mTextAccount.setText(R.string.setting_no_login);
    	}
    	
		// The three linked labels are rebuilt from stored tokens and flags, which overrides any
		// state left from callbacks.
		showSinaLogined(AccessTokenKeeper.readAccessToken(getActivity()) != null); 
		showRenrenLogined(UserInfo.getRenrenLogined(getActivity()));
		showQQZoneLogined(UserInfo.getQQZoneToken(getActivity()) != null);
    }
    
    /**
     * INVISIBLE rather than GONE keeps the row layout steady. These helpers look the label up in
     * getView(), so they rely on the view having been created.
     */
    private void showRenrenLogined(boolean show) {
		View v = getView().findViewById(R.id.text_renren);
		v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    private void showSinaLogined(boolean show) {
		View v = getView().findViewById(R.id.text_sina);
		v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    private void showQQZoneLogined(boolean show) {
		View v = getView().findViewById(R.id.text_qqzone);
		v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * A new dialog is created only when none is showing, so repeated success callbacks do not
     * stack dialogs. The last argument makes it non-cancelable by the user.
     */
    private void waitDialogShow() {
    	if(mWaitDialog == null || !mWaitDialog.isShowing()) {
    		mWaitDialog = ProgressDialog.show(getActivity(), "", getString(R.string.logining), false, false);
    	}
    }
    /**
     * The last created dialog is cancelled whenever a login step fails or the user-info sync
     * finishes.
     */
    private void waitDialogCannel() {
    	if(mWaitDialog != null) {
    		mWaitDialog.cancel();
    	}
    }
    /**
     * Records which third-party flow started last: a bind adds a provider to the current account,
     * and a login signs in through it.
     */
    enum BinderType {
    	bindSina,
    	bindRenren,
    	loginSina,
    	loginRenren,
    	loginQQZone,
    	bindQQZone
    }
    /**
     * Left unset until a provider row starts a flow; onActivityResult switches on it.
     */
    BinderType mBinderType;
    
	/**
	 * Failures at any step close the wait dialog; only the final user-info sync closes it
	 * unconditionally and shows the account name.
	 */
	protected LoginByThirdparty mLogin = new LoginByThirdparty() {
		@Override
		protected void onLogin(boolean success) {
			if(!success) {
				waitDialogCannel();
			}
		}
		@Override
		protected void onSyncStation(boolean success) {
			if(!success) {
				waitDialogCannel();
			}
		}
		@Override
		protected void onSyncUserinfo(Boolean success) {
			waitDialogCannel();
			mTextAccount.setText(UserInfo.getAccount(getActivity()).mName);
		}
		@Override
		protected void onLoginThird(boolean success) {
			if(success) {
				waitDialogShow();
			} else {
				waitDialogCannel();
			}
			switch(mLoginType) {
			case weibo:
				showSinaLogined(success);
				break;
			case qq:
				showQQZoneLogined(success);
				break;
			case renren:
				showRenrenLogined(success);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Results are routed by mBinderType: all three login flows go to mLogin, while each bind goes
	 * to its provider helper. The QQ helper takes no result arguments.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(mBinderType) {
		case bindSina:
			mSinaLogin.onActivityResult(requestCode, resultCode, data);
			break;
		case bindRenren:
			mRenrenLogin.onActivityResult(requestCode, resultCode, data);
			break;
		case loginSina:
		case loginRenren:
		case loginQQZone:
			mLogin.onActivityResult(requestCode, resultCode, data);
			break;
		case bindQQZone:
			mQQLogin.onActivityResult();
			break;
		default:
			break;
		}
	}
	
}
