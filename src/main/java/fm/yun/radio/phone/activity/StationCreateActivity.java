/*
 * Shows a station's name, description and image from the CreateStationParams in the intent, and on
 * a create tap passes those params to CommonModule.createStationReal behind a progress dialog. The
 * outcome arrives as a MSG_CREATE_STATION_RESULT broadcast, handled by a receiver registered in
 * onCreate and unregistered in onDestroy.
 */
package fm.yun.radio.phone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicPlayServiceBase;
import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.RoundImageView;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;
import fm.yun.radio.phone.modifysta.StationModifyActivity;

public class StationCreateActivity extends Activity {

	protected RoundImageView mImageView;
	protected EditText mTextName;
	protected EditText mTextDescribe;

	protected AlertDialog mAlertDialog;
	CraeteRadioStationTask.CreateStationParams mParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_custom_station_activity);

		mImageView = (RoundImageView) findViewById(R.id.imageViewSta);
		mTextName = (EditText) findViewById(R.id.editTextName);
		mTextDescribe = (EditText) findViewById(R.id.editTextDescribe);

		initData();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicPlayServiceBase.MSG_CREATE_STATION_RESULT);
		registerReceiver(mReceiver, filter);
	}

	void initData() {
		// mJump picks the screen shown after a successful create and defaults to JUMP_NO.
		mJump = getIntent().getIntExtra(StationModifyActivity.INTENT_EXTRA_JUMP_TO_MY_RADIO, StationModifyActivity.JUMP_NO);
		// The intent must carry the params; they are used below without a null check.
		mParams = getIntent().getParcelableExtra(
				CommonModule.IntentExtra.CREATE_STATION_PARAMS);
		ImageManager imageManager = new ImageManager(this,
				mParams.mImageUrl, ImageManager.ImageDir.StationSmall) {
			@Override
			protected void onResult(Drawable result) {
				mImageView.setRoundImageDrawable(result);
			}
		};
		// Shows whatever getDrawable returns now; onResult swaps in the loaded image when it
		// arrives.
		mImageView.setRoundImageDrawable(imageManager.getDrawable());
		mTextName.setText(mParams.mName);
		mTextDescribe.setText(mParams.mDescribe);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	int mJump;
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only an instance whose create was tapped shows the dialog; one recreated since, or
			// never tapped, handles the result without it.
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}
			// The result flag is read from the extras without a null check, so the broadcast must
			// carry them.
			if (intent.getExtras().getBoolean(
					MusicPlayServiceBase.MSG_PARAMS_RESULT)) {
				// JUMP_MY_RADIO returns RESULT_OK to the caller, JUMP_PLAYING opens the play screen, and any other value
				// just finishes. On failure the screen stays open for another try.
				if (mJump == StationModifyActivity.JUMP_MY_RADIO) {
					StationCreateActivity.this.setResult(RESULT_OK);
				} else if (mJump == StationModifyActivity.JUMP_PLAYING) {
					Intent playIntent = new Intent(StationCreateActivity.this,
							MusicPlayActivity.class);
					startActivity(playIntent);
					StationCreateActivity.this.overridePendingTransition(
							R.anim.push_right_in, 0);
				}
				StationCreateActivity.this.finish();
			}
		}
	};

	public void onClickCannel(View v) {
		CommonModule.popSoftkeyboard(this, v, false);
		onBackPressed();
	}

	public void onClickCreate(View v) {
		CommonModule.createStationReal(this, mParams);
		// Created with cancelable false, so the back key cannot close it; the result broadcast
		// dismisses it.
		mAlertDialog = ProgressDialog.show(this,
				"", getString(R.string.creating_station), false,
				false);
	}
}
