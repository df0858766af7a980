/*
 * Shows a station's image, name and description for editing and sends the edited name and
 * description to the server. The fragment reads its CreateStationParams from the arguments bundle
 * under StationModifyActivity.IntentParams and fills the views from them. On save() it writes the
 * edited text back into that same params object and hands it to UpdatestationCustomTask. A
 * successful update refreshes the stored station item and closes the hosting activity.
 */
package fm.yun.radio.phone.modifysta;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.nettask.CraeteRadioStationTask.CreateStationParams;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.common.nettask.UpdatestationTask;
import fm.yun.radio.phone.CommonModulePhone;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.RoundImageView;

public class DescribeFragment extends Fragment implements StationModifyActivity.ModifyInterface {

	public static final String TAG = "DescribeFragment";

	CreateStationParams mParams;
	protected RoundImageView mImageView;
	protected EditText mTextName, mTextDescribe;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.modifysta_discripe, container, false);
		mImageView = (RoundImageView) v.findViewById(R.id.imageViewSta);
		mTextName = (EditText) v.findViewById(R.id.editTextName);
		mTextDescribe = (EditText) v.findViewById(R.id.editTextDescribe);
		// initData runs only after the three views are looked up, because it writes into them.
		initData();
		return v;
	}

	void initData() {
		mParams = getArguments().getParcelable(StationModifyActivity.IntentParams);

		ImageManager imageManager = new ImageManager(getActivity(),
				mParams.mImageUrl, ImageManager.ImageDir.StationSmall) {
			@Override
			protected void onResult(Drawable result) {
				mImageView.setRoundImageDrawable(result);
			}
		};
		// The image view first gets whatever getDrawable returns right away; onResult above
		// replaces it if ImageManager delivers a drawable later.
		mImageView.setRoundImageDrawable(imageManager.getDrawable());
		mTextName.setText(mParams.mName);
		mTextDescribe.setText(mParams.mDescribe);
	}

	@Override
	public void save() {
		CommonModule.popSoftkeyboard(getActivity(), mTextDescribe, false);
		String name = mTextName.getText().toString();
		// An empty name stops the save: only a warning dialog is shown and no request is made,
		// while an empty description is accepted.
		if (name.length() == 0) {
			CommonModulePhone.showWarningDialog(getActivity(),
					R.string.station_name_is_null);

		} else {
			mParams.mName = name;
			mParams.mDescribe = mTextDescribe.getText().toString();

			new UpdatestationCustomTask(getActivity(), mParams).execute();
		}
	}

	class UpdatestationCustomTask extends UpdatestationTask {

		UpdatestationCustomTask(Context context, CreateStationParams params) {
			super(context, params);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (connectServiceSuccess()) {
				// mResult comes from UpdatestationTask and is handed to updateMyStationItem before
				// the activity is closed.
				CommonModule.updateMyStationItem(getActivity(), mResult);
				getActivity().finish();
			} else {
				showErrorMsg();
			}
		}
	}
}
