/*
 * Shows one friend's radio stations in a list and opens a chosen station for playback. setFriendId
 * stores the friend's address, a load flag and the title in static fields shared by every
 * instance. onCreateView starts a FriendRadioListCustomTask when the flag is clear and shows an
 * empty list meanwhile. The task's onPostExecute swaps in the fetched list and the title. Each row
 * starts a CustomDownloadImage for its icon, whose onResult refreshes the list when that row is
 * visible. The host activity must implement JumpToRadioList, because the back button casts it.
 */
package fm.yun.radio.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.FriendRadioListTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.phone.modifysta.StationModifyActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendRadioListFragment extends ListFragment
{
	public static final String TAG = "FriendRadioListActivity";
	/**
	 * Static, so the address, flag and title outlive view recreation. setFriendId must run before
	 * onCreateView, or the fetch uses the unset or previous address.
	 */
	private static String sFriendEmail;
	private static boolean sLoad = false;
	private static String sTitle = "";
	LayoutInflater mInflater;

	/**
	 * Clearing sLoad and sTitle makes the next onCreateView fetch for the new friend and show an
	 * empty title until the result arrives.
	 */
	public static void setFriendId(String friendEmial) {
		sFriendEmail = friendEmial;
		sLoad = false;
		sTitle = "";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the adapter, which inflates its rows outside onCreateView.
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friend_radio_list_activity, null);
		view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((JumpToRadioList) getActivity()).returnToParent();
			}
		});
		// The fetch runs once per setFriendId call, and again after a fetch whose result was
		// dropped. Other view recreations only reapply the stored title.
		if (!sLoad) {
			sLoad = true;
			new FriendRadioListCustomTask(sFriendEmail).execute();
			// An empty adapter stands in until onPostExecute installs the fetched list.
			setListAdapter(new CustomAdapter(new ArrayList<FriendRadioListTask.FriendRadioItem>()));
		}
		((TextView)view.findViewById(R.id.textViewTitle)).setText(sTitle);
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Records the analytics event with this id before the station is opened.
		MobclickAgent.onEvent(getActivity(), "10404");
		FriendRadioListTask.FriendRadioItem item = 
				((CustomAdapter) getListAdapter()).getItem(position);
		// Copies the clicked item's station id, name, icon URL and message into the params that
		// CommonModulePhone uses to create the station and jump to playing.
		CraeteRadioStationTask.CreateStationParams params = new CraeteRadioStationTask.CreateStationParams();
		params.mSource = "station";
		params.mId = item.mStaid;
		params.mName = item.mStaName;
		params.mImageUrl = item.mIcon;
		params.mDescribe = item.mMsg;
		CommonModulePhone.createStationJumpToPlay(this, params, StationModifyActivity.JUMP_PLAYING);
	}
	
	@SuppressLint("NewApi") class CustomAdapter extends ArrayAdapter<FriendRadioListTask.FriendRadioItem> {
		public CustomAdapter(List<FriendRadioListTask.FriendRadioItem> objects) {
			super(getActivity(), 0, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused, and only a null convertView is inflated.
				convertView = mInflater.inflate(R.layout.friend_radio_list_item, parent, false);
			}
			FriendRadioListTask.FriendRadioItem item = getItem(position);
			((TextView) convertView.findViewById(R.id.textViewName)).setText(item.mStaName);
			((TextView) convertView.findViewById(R.id.textViewLikeNum)).setText(item.mLikeNum + "");
			((TextView) convertView.findViewById(R.id.textViewMsg)).setText(item.mMsg);
			RoundImageView image = (RoundImageView) convertView.findViewById(R.id.image_station);
			// A new loader runs on every getView, and its current drawable is shown at once. When
			// the loader later reports a drawable through onResult, the refresh calls getView
			// again for that row.
			CustomDownloadImage customDownloadImage = new CustomDownloadImage(item.mIcon, position);
			image.setRoundImageDrawable(customDownloadImage.getDrawable());
			return convertView;
		}
	}
	
	protected class CustomDownloadImage extends ImageManager {
		/**
		 * Row position, compared against the visible range when the image arrives.
		 */
		int mPos;
		public CustomDownloadImage(String imageUrl, int pos) {
			super(getActivity(), imageUrl, ImageDir.StationSmall);
			mPos = pos;
		}
		
		public CustomDownloadImage(String imageUrl, int pos, ImageDir imageDir) {
			super(getActivity(), imageUrl, imageDir);
			mPos = pos;
		}

		@Override
		protected void onResult(Drawable drawable) {
			// isResumed keeps getListView from being called while the fragment is not resumed.
			if (drawable != null && isResumed()) {
				// 判断是否在显示范围内
				int start = getListView().getFirstVisiblePosition();
				int end = getListView().getLastVisiblePosition();
				// For example, with positions 3 to 9 visible, mPos 5 refreshes the list and mPos
				// 12 is ignored; that row picks up its image when it scrolls into view.
				if (start <= mPos && mPos <= end) {
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
			}
		}
	}
	
	class FriendRadioListCustomTask extends FriendRadioListTask {
		
		public FriendRadioListCustomTask(String friendMail) {
			super(getActivity(), friendMail);
		}
		
		@Override
		protected void onPostExecute(Void param) {
			// A fragment that still has its view (paused included) shows the result. A result that
			// arrives after the view is gone, or a failed fetch, is dropped and clears sLoad, so the
			// next view fetches again.
			if (getView() != null && connectServiceSuccess()) {
				setListAdapter(new CustomAdapter(mResult.mList));
				String text = mResult.mNickname + "的电台";
				// Stored so a later onCreateView reapplies the title without fetching again.
				sTitle = text;
				((TextView)getView().findViewById(R.id.textViewTitle)).setText(text);
				Set<String> imageUrls = new HashSet<String>();
				for (FriendRadioListTask.FriendRadioItem item : mResult.mList) {
					imageUrls.add(item.mIcon);
				}
			} else {
				sLoad = false;
			}
		}
	}
	
	/**
	 * Only returnToParent is called here; jumpToStations is left to other users of the interface.
	 */
	public interface JumpToRadioList {
		void returnToParent();
		void jumpToStations(String sid);
	}
}
