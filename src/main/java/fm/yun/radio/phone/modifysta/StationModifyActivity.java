/*
 * Hosts the station editing screen: three fragments in a FragmentTabHost whose tab strip is
 * hidden, switched by a RadioGroup instead. The station params from the launching intent go into
 * one Bundle that every tab receives as its arguments. The save button calls save() on whichever
 * fragment is on the current tab, and is made visible again when the edit tab is chosen.
 */
package fm.yun.radio.phone.modifysta;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.RadioGroup;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.nettask.CraeteRadioStationTask.CreateStationParams;
import fm.yun.radio.phone.R;

public class StationModifyActivity extends FragmentActivity {


  	public static final int JUMP_NO = 0;
  	public static final int JUMP_MY_RADIO = 1;
  	public static final int JUMP_PLAYING = 2;

	public static final String INTENT_EXTRA_JUMP_TO_MY_RADIO = "INTENT_EXTRA_JUMP_TO_MY_RADIO";
	public static final String IntentParams = "intentParams";

	protected FragmentTabHost mTabHost;
	protected CreateStationParams mParams = new CreateStationParams();
	
	View mBtnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mParams = getIntent().getParcelableExtra(CommonModule.IntentExtra.CREATE_STATION_PARAMS);

		setContentView(R.layout.modifysta_activity);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(),
				R.layout.modifysta_activity);
		// The tab widget is hidden right after setup, so tabs change only through the radio
		// buttons.
		mTabHost.getTabWidget().setVisibility(View.GONE);

		Bundle paras = new Bundle();
		paras.putParcelable(IntentParams, mParams);

		mTabHost.addTab(
				mTabHost.newTabSpec(DescribeFragment.TAG).setIndicator(
						DescribeFragment.TAG), DescribeFragment.class, paras);

		mTabHost.addTab(
				mTabHost.newTabSpec(LikedFragment.TAG).setIndicator(
						LikedFragment.TAG), LikedFragment.class, paras);

		mTabHost.addTab(
				mTabHost.newTabSpec(VarityFragment.TAG).setIndicator(
						VarityFragment.TAG), VarityFragment.class, paras);

		mBtnSave = findViewById(R.id.buttonSave);
		mBtnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = StationModifyActivity.this.getSupportFragmentManager();
				// Each fragment is added under its tab tag, so the current tab tag finds the shown
				// fragment; the cast requires that fragment to implement ModifyInterface.
				ModifyInterface m = (ModifyInterface) fm
						.findFragmentByTag(mTabHost
								.getCurrentTabTag());
				m.save();
			}

		});

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.buttonEdit:
					mTabHost.setCurrentTabByTag(DescribeFragment.TAG);
					mBtnSave.setVisibility(View.VISIBLE);
					break;
				case R.id.buttonLike:
					mTabHost.setCurrentTabByTag(LikedFragment.TAG);
					// Leaving the edit tab hides the save button and calls popSoftkeyboard with
					// false, the same call the cancel handler makes.
					mBtnSave.setVisibility(View.INVISIBLE);
					CommonModule.popSoftkeyboard(StationModifyActivity.this, mBtnSave, false);
					break;
				case R.id.buttonVarity:
					mTabHost.setCurrentTabByTag(VarityFragment.TAG);
					mBtnSave.setVisibility(View.INVISIBLE);
					CommonModule.popSoftkeyboard(StationModifyActivity.this, mBtnSave, false);
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * Implemented by tab fragments that can persist their edits when the save button is pressed.
	 */
	public interface ModifyInterface {
		void save();
	}

	/**
	 * Public with a single View argument, the signature an android:onClick attribute in a layout
	 * requires; it ends by doing what the back key does.
	 */
	public void onClickCannel(View v) {
		CommonModule.popSoftkeyboard(this, mBtnSave, false);
		onBackPressed();
	}
}
