/*
 * Shows the third and last level of the public station tree, taken from the static data passed to
 * setData before the fragment is shown. Every row is a station, so a tap creates it right away,
 * unless the fill check refuses. The tap also shows a blocking progress dialog that
 * createStationFinish dismisses before it returns the host to the user's stations on success. The
 * back button returns to the second level through the host's PublicJump methods. Rows show a title
 * and detail split from the name, with an icon loaded as in the second level.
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

public class Public3Fragment extends ListFragment implements CreateStationFinish {
	public static final String TAG = "Public3Fragment";
	/**
	 * Static and shared by all instances; it holds the category last passed to setData, or an
	 * empty SecondFloor before that.
	 */
	private static DownloadStationTreeTask.SecondFloor mData = new DownloadStationTreeTask.SecondFloor();

	public static void setData(DownloadStationTreeTask.SecondFloor data) {
		mData = data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Uses the same layout resource as the second level, so the title and back button ids
		// match.
		return inflater.inflate(R.layout.create_radio_public2_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((TextView) getView().findViewById(R.id.textViewTitle)).setText(mData.mName);
		getView().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CreateRadioFragment.PublicJump) getActivity()).backToPublic2();
			}
		});

		setListAdapter(new Public3Adapter());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The fill check returns true when no station can be added, and it shows its own
				// toast; in that case nothing is created.
				if (!CommonModule.isMyStationFillToast(getActivity()))
				{
					DownloadStationTreeTask.ThirdFloor data = (DownloadStationTreeTask.ThirdFloor) parent.getItemAtPosition(position);
					CraeteRadioStationTask.CreateStationParams params = new CraeteRadioStationTask.CreateStationParams(data.mValue, data.mName, "",
							CraeteRadioStationTask.CreateStationParams.CREATE_TYPE.station.toString(), data.mIcon);
					CommonModule.createStationReal(getActivity(), params);

					// Non-cancelable, so the user waits for createStationFinish.
					mAlertDialog = ProgressDialog.show(getActivity(), "",
							getString(R.string.creating_station), false, false);
				}
			}

		});
	}

	class Public3Adapter extends BaseAdapter {
		LayoutInflater mInflater = getActivity().getLayoutInflater();
		/**
		 * Captures the children list when the adapter is built; calling setData afterwards does
		 * not affect it.
		 */
		ArrayList<DownloadStationTreeTask.ThirdFloor> mDataContext = mData.mChildren;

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.create_radio_public3_list_item, null);
			}
			DownloadStationTreeTask.ThirdFloor data = (DownloadStationTreeTask.ThirdFloor) getItem(position);
			// A failure while splitting or setting the name is only logged, so the row still gets
			// its icon.
			try {
				// Names have the form "title|detail". For example, "A|B" gives title "A" and
				// detail "B". Without a '|', the detail is empty.
				String[] name = data.mName.split("\\|");

				TextView tvName = (TextView) convertView.findViewById(R.id.radio_station_title);
				tvName.setText(name[0]);

				tvName = (TextView) convertView.findViewById(R.id.radio_station_detail);
				tvName.setText(name.length > 1 ? name[1] : "");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// load image song
			RoundImageView imageView = (RoundImageView) convertView
					.findViewById(R.id.image_song);
			try {
				// If loading throws, the catch runs garbage collection and falls back to the
				// default station icon.
				CustomDownloadImage downloadImage = new CustomDownloadImage(data.mIcon,position);
				imageView.setRoundImageDrawable(downloadImage.getDrawable());
			} catch (Exception e) {
				System.gc();
				imageView.setRoundImageResource(R.drawable.def_sta_ico);
			}

			return convertView;
		}

	}

	protected class CustomDownloadImage extends ImageManager
	{
		/**
		 * Position of the requesting row, checked against the visible range in onResult.
		 */
		int mPos;
		public CustomDownloadImage(String key, int pos)
		{
			super(getActivity(), key, ImageDir.StationSmall);
			mPos = pos;
		}

		public CustomDownloadImage(String key, int pos, ImageDir dir)
		{
			super(getActivity(), key, dir);
			mPos = pos;
		}

		@Override
		protected void onResult(Drawable result) {
			// Refreshes only for a non-null icon while the fragment is resumed and the row is
			// visible. With rows 0 to 6 on screen, position 4 triggers notifyDataSetChanged, so
			// getView binds the icon again.
			if (result != null) {
				if (Public3Fragment.this.isResumed())
				{
					int first = Public3Fragment.this.getListView().getFirstVisiblePosition();
					int last = Public3Fragment.this.getListView().getLastVisiblePosition();
					if (first <= mPos && mPos <= last)
					{
						((BaseAdapter)Public3Fragment.this.getListAdapter()).notifyDataSetChanged();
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

		// On failure, the user stays on this list and can pick another station.
		if (result) ((CreateRadioFragment.PublicJump) getActivity()).backToMyStationGoToPlay();
	}

}
