/*
 * Shows the second level of the public station tree, taken from the static data passed to setData
 * before the fragment is shown. A row whose value is "0" is a category and opens the third level
 * through the host activity's PublicJump methods. Any other row creates a station at once and
 * shows a blocking progress dialog until createStationFinish dismisses it. On success, the host
 * returns to the user's stations to play. Station icons load through CustomDownloadImage, which
 * refreshes the list when an icon for a visible row arrives.
 */
package fm.yun.radio.phone.tabitem;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.DownloadStationTreeTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.RoundImageView;

import java.util.ArrayList;

public class Public2Fragment extends ListFragment implements CreateStationFinish {
	public static final String TAG = "Public2Fragment";
	/**
	 * Static, so every instance shares the last value passed to setData; until then it is an empty
	 * FirstFloor.
	 */
	private static DownloadStationTreeTask.FirstFloor mData = new DownloadStationTreeTask.FirstFloor();

	public static void setData(DownloadStationTreeTask.FirstFloor data) {
		mData = data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity is cast to CreateRadioFragment.PublicJump for every navigation, so it
		// must implement that interface.
		return inflater.inflate(R.layout.create_radio_public2_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((TextView) getView().findViewById(R.id.textViewTitle)).setText(mData.mName);
		getView().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CreateRadioFragment.PublicJump) getActivity()).backToPublic1();
			}
		});

		setListAdapter(new Public2Adapter());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DownloadStationTreeTask.SecondFloor data = (DownloadStationTreeTask.SecondFloor) parent.getItemAtPosition(position);
				// A value of "0" marks a category. Any other value is used as the station id when
				// creating the station.
				if (data.mValue.equals("0")) {
					((CreateRadioFragment.PublicJump) getActivity()).jumpToPublic3(data);
				} else {
					// Creation is skipped when the fill check returns true; that check shows its
					// own toast.
					if (!CommonModule.isMyStationFillToast(getActivity())) {
						CraeteRadioStationTask.CreateStationParams params = new CraeteRadioStationTask.CreateStationParams(data.mValue, data.mName, "",
								CraeteRadioStationTask.CreateStationParams.CREATE_TYPE.station.toString(), data.mIcon);
						CommonModule.createStationReal(getActivity(), params);

						// Non-cancelable, so the user waits until createStationFinish dismisses
						// it.
						mAlertDialog = ProgressDialog.show(getActivity(), "",
								getString(R.string.creating_station), false, false);
					}
				}
			}

		});
	}

	class Public2Adapter extends BaseAdapter {
		/**
		 * Keeps the child list reference from when the adapter was built; a later setData call
		 * does not change this adapter.
		 */
		ArrayList<DownloadStationTreeTask.SecondFloor> mDataContext = mData.mChildren;
		LayoutInflater mInflater = getActivity().getLayoutInflater();

		@Override
		public int getCount() {
			return mDataContext.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataContext.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Category and station rows use different layouts, so a recycled row is of the same kind.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Must follow the same "0" test as getView, so a recycled row always has the layout
			// its branch expects.
			return ((DownloadStationTreeTask.SecondFloor) getItem(position)).mValue.equals("0") ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadStationTreeTask.SecondFloor data = (DownloadStationTreeTask.SecondFloor) getItem(position);
			if (data.mValue.equals("0")) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.create_radio_public2_list_item, null);
				}

				TextView tvName = (TextView) convertView.findViewById(R.id.textViewTitle);
				tvName.setText(data.mName);
			} else {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.create_radio_public3_list_item, null);
				}

				TextView tvName = (TextView) convertView.findViewById(R.id.radio_station_title);
				tvName.setText(data.mName);


				// load image song
				RoundImageView imageView = (RoundImageView) convertView
						.findViewById(R.id.image_song);
				try {
					// If getDrawable throws, the catch below runs garbage collection and shows the
					// default station icon instead.
					CustomDownloadImage downloadImage = new CustomDownloadImage(data.mIcon, position);
					imageView.setRoundImageDrawable(downloadImage.getDrawable());
				} catch (Exception e) {
					System.gc();
					imageView.setRoundImageResource(R.drawable.def_sta_ico);
				}
			}

			return convertView;
		}

	}

	protected class CustomDownloadImage extends ImageManager
	{
		/**
		 * List position of the row that asked for this icon; onResult compares it with the visible
		 * range.
		 */
		int mPos;
		public CustomDownloadImage(String key, int pos)
		{
			super(getActivity(), key, ImageDir.StationSmall);
			mPos = pos;
		}

		/**
		 * Same as the other constructor, but the caller chooses the ImageDir instead of
		 * StationSmall.
		 */
		public CustomDownloadImage(String key, int pos, ImageDir dir)
		{
			super(getActivity(), key, dir);
			mPos = pos;
		}

		@Override
		protected void onResult(Drawable result) {
			// Redraws only when the fragment is resumed and the row is on screen. With rows 3 to 9
			// visible, position 5 refreshes the list, but position 12 does not, because it binds
			// when scrolled into view.
			if (result != null) {
				if (Public2Fragment.this.isResumed())
				{
					int first = Public2Fragment.this.getListView().getFirstVisiblePosition();
					int last = Public2Fragment.this.getListView().getLastVisiblePosition();
					if (first <= mPos && mPos <= last)
					{
						((BaseAdapter)Public2Fragment.this.getListAdapter()).notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Set when creation starts; createStationFinish dismisses it.
	 */
	protected AlertDialog mAlertDialog;
	@Override
	public void createStationFinish(boolean result) {
		mAlertDialog.dismiss();

		// On failure, the user stays on this list.
		if (result) ((CreateRadioFragment.PublicJump) getActivity()).backToMyStationGoToPlay();
	}
}
