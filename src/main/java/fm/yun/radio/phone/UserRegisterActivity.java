/*
 * Register screen that reuses UserRegisterBase and names UserLoginActivity as its login screen.
 */
package fm.yun.radio.phone;

import android.view.View;

import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.activity.UserRegisterBase;

public class UserRegisterActivity extends UserRegisterBase {

	@Override
	protected Class<?> getLoginActivityClass() {
		return UserLoginActivity.class;
	}

    public void onClickRegister(View v) {
    	super.onClickRegister(v);
    }

    public void onClickJumpToLogin(View v) {
	    super.onClickJumpToLogin(v);
    }
    
    /**
     * Back goes to the login screen, the same as the jump-to-login button.
     */
    public void onClickBack(View v) {
    	super.onClickJumpToLogin(v);
    }
}
