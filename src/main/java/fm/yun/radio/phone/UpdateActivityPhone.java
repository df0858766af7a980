/*
 * Startup update screen that runs the base class flow with the phone layout and MainActivityPhone
 * as the next screen, and ignores Back.
 */
package fm.yun.radio.phone;

import android.os.Bundle;

import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.activity.UpdateActivityBase;
import fm.yun.radio.common.nettask.UpdatetokenTask;
import fm.yun.radio.phone.tabitem.PublicRadioFragment;

public class UpdateActivityPhone extends UpdateActivityBase {

    public static final String TAG = UpdateActivityPhone.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserInfo.setPublicFragmentSelect(this, PublicRadioFragment.PublicType.publicStation.name());
        // Resets the public tab choice to stations, then runs the token task with 1 when
        // CommonModulePhone.isLogining() is true and 0 otherwise.
        new UpdatetokenTask(UpdateActivityPhone.this.getApplicationContext(), CommonModulePhone.isLogining() ? 1 : 0).execute();

    }

    @Override
    protected int getActivityLayout() {
        return R.layout.update_activity_phone;
	}
	
	@Override
	protected Class<?> getNextActivityClass() {
		return MainActivityPhone.class;
	}
	
    @Override
    public void onBackPressed() {
    }
}
