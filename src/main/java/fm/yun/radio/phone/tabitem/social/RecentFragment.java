/*
 * Shows a pull-to-refresh list of recent stations from the user's friends, and starts playback of
 * a station when its row is tapped. refresh() drives each update: it fills the list at once from
 * the cache saved by UserInfo, then starts a network task whose result replaces the list. Refresh
 * runs when the view is created, on each pull gesture, and on resume when UserInfo flags that an
 * update is needed. Every data change builds a new adapter over mDataRecent, and image loaders
 * redraw the list when a visible row's picture arrives.
 */
package fm.yun.radio.phone.tabitem.social;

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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.GetrecentTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.phone.AutoRecyleImageView;
import fm.yun.radio.phone.CommonModulePhone;
import fm.yun.radio.phone.MainActivityPhone;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.RoundImageView;
import fm.yun.radio.phone.modifysta.StationModifyActivity;

import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends ListFragment {
	static  public String TAG = "RecentFragment";
	LayoutInflater  mInflater;
	/**
	 * Replaced as a whole list and never edited in place; it is null only briefly after a refresh
	 * while logged out, until showRecentList swaps in an empty list.
	 */
	List<GetrecentTask.RecentStation> mDataRecent;
	PullToRefreshListView mPullListView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		View v = inflater.inflate(R.layout.social_recent_fragment, null);
		mPullListView = (PullToRefreshListView)v.findViewById(R.id.pull_refresh_list);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		});
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The list is loaded before super runs, so it appears without waiting for a pull gesture.
		refresh();
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	if(UserInfo.getNeedUpdateRecent(getActivity())) {
    		refresh();
    	}
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id is used instead of position because ListView positions count the pull-to-refresh
		// header, while ArrayAdapter ids equal the item's index in the data.
		RecentAdapter  adapter = (RecentAdapter)getListAdapter();
		GetrecentTask.RecentStation info = adapter.getItem((int) id);
		CraeteRadioStationTask.CreateStationParams cs = new CraeteRadioStationTask.CreateStationParams(info.mId, info.mAlias, info.mMsg, "station", info.mStationPhoto);
		CommonModulePhone.createStationJumpToPlay(this, cs, StationModifyActivity.JUMP_PLAYING);
	}

	public void refresh() {
		// The flag is cleared first, so onResume does not trigger a second refresh for the same
		// request.
		UserInfo.setNeedUpdateRecent(getActivity(), false);
   		if(CommonModule.isLogining()) {
   			// show the cached list until the server answers
   			GetrecentTask.RecentStations r = UserInfo.loadFriendsRecent(getActivity());
   			if(r != null) {
   				mDataRecent = r.mStations;
   			} else {
   				mDataRecent = new ArrayList<GetrecentTask.RecentStation>();
   			}
   			// The task runs in the background; its onPostExecute later replaces the cached list
   			// that is shown below.
   			new GetRecentCustomTask().execute();
   			MainActivityPhone mainActivity = (MainActivityPhone)getActivity();
   			mainActivity.setRotateCircleRecent(false, true);
   		} else {
   			// When logged out, the list is emptied and the pull spinner is stopped here, because
   			// no task will run to stop it.
   			mDataRecent = null;
   			CommonModule.showToastLong(getActivity(), R.string.social_no_login);
   			mPullListView.onRefreshComplete();
   		}

		showRecentList();
	}
	
	
	void showRecentList() {
		if(mDataRecent == null) {
			mDataRecent = new ArrayList<GetrecentTask.RecentStation>();
		}
		// A new adapter is built on each call instead of notifying the old one, so it always wraps
		// the current mDataRecent list.
		RecentAdapter adapter = new RecentAdapter(mDataRecent);
		setListAdapter(adapter);
	}
	
	class RecentAdapter extends ArrayAdapter<GetrecentTask.RecentStation> {
		public RecentAdapter(List<GetrecentTask.RecentStation> data) {
			super(RecentFragment.this.getActivity(), R.layout.social_recent_list_item, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is set again to clear the previous
			// item's values.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.social_recent_list_item, null, false);
			}
			
			GetrecentTask.RecentStation info = getItem(position);
			
			TextView textViewNickname = (TextView) convertView.findViewById(R.id.textViewNickname);
			textViewNickname.setText(info.mNickname+" 加了：");
			
			TextView textViewStationName = (TextView) convertView.findViewById(R.id.textViewStationName);
			textViewStationName.setText(info.mAlias);
		
			TextView textViewStationmsg = (TextView) convertView.findViewById(R.id.textViewStationMsg);
			textViewStationmsg.setText(info.mMsg);
			

			RoundImageView imageViewStation = (RoundImageView) convertView.findViewById(R.id.imageViewStation);
			// A new loader is made for every bind; whatever drawable it returns now is shown, and
			// its onResult may redraw the row later.
			CustomDownloadImage downloadImage1 = new CustomDownloadImage(info.mStationPhoto, position);
			imageViewStation.setRoundImageDrawable(downloadImage1.getDrawable());
			
			AutoRecyleImageView imageViewUser = (AutoRecyleImageView) convertView.findViewById(R.id.imageViewUser);
			CustomDownloadImage downloadImage2 = new CustomDownloadImage(info.mUserphoto, position, ImageManager.ImageDir.User);
			imageViewUser.setImageDrawableAutoRecyle(downloadImage2.getDrawable());

			
			TextView textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
			textViewTime.setText(info.mCreateTime);

			return convertView;
		}
	}

	protected class CustomDownloadImage extends ImageManager {
		int mPos;
		public CustomDownloadImage(String url, int  position) {
			super(RecentFragment.this.getActivity(), url, ImageManager.ImageDir.StationSmall); 
			mPos = position;
		}
		public CustomDownloadImage(String url, int  position, final ImageManager.ImageDir dir) {
			super(RecentFragment.this.getActivity(), url, dir); 
			mPos = position;
		}

		// redraw the list only when the loaded image belongs to a visible row
		@Override
		protected void onResult(Drawable result) {
			if(result != null && RecentFragment.this.isResumed()) {
				int firstVisiblePosition = RecentFragment.this.getListView().getFirstVisiblePosition();
				int lastVisiblePosition = RecentFragment.this.getListView().getLastVisiblePosition();
				// Positions outside the visible range are ignored, so off-screen loads cause no
				// redraw. List positions count the pull-to-refresh header row; mPos does not.
				int pos = mPos + RecentFragment.this.getListView().getHeaderViewsCount();
				// For example, mPos 3 with one header gives pos 4; if rows 2 to 6 are visible, the
				// whole list is redrawn, so getView runs again and picks up the loaded image.
				if(firstVisiblePosition<=pos && pos<=lastVisiblePosition) {
					((BaseAdapter)RecentFragment.this.getListAdapter()).notifyDataSetChanged();
				}
			}
		}
	}
	
	class GetRecentCustomTask extends GetrecentTask {
		public GetRecentCustomTask() {
			super(RecentFragment.this.getActivity(), true);
		} 
		
		@Override
		protected void onPostExecute(Void ret) {
			// If the fragment's view is gone, the result and the spinner stop are both dropped;
			// a fragment that is only paused still takes them.
			if(RecentFragment.this.getView() != null) {
				RecentFragment.this.mPullListView.onRefreshComplete();
			
				// A failed connection shows an error and keeps the cached list on screen.
				if(connectServiceSuccess()) {
					sUpdateAlert = false;
					// A non-zero error code is ignored without a message, leaving the cached list
					// in place.
					if(mErrorCode == 0) {
						RecentFragment.this.mDataRecent = this.mResult.mStations;
						RecentFragment.this.showRecentList();
					}
					
				} else {
					showErrorMsg();
				}
			}
		}
	}

}
