/*
 * Shows users near the device's location in a pull-to-refresh list and lets the user follow them.
 * refresh checks that a location provider is on and the user is logged in, reads the location from
 * MusicUtils and starts a StatearoundCustomTask. That task's onPostExecute flattens the distance
 * groups into mDataAround, which showAroundList wraps in a StatearoundAdapter. The static sNeed
 * flag, set by needUpdate and cleared whenever a fetch task is built, lets onResume skip the
 * network when nothing asked for new data. Each row loads its photo through CustomDownloadImage
 * and has a follow button backed by FollowuserCustomTask, which updates that row's user and
 * redraws the list.
 */
package fm.yun.radio.phone.tabitem.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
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
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.nettask.FollowuserTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.common.nettask.StatearoundTask;
import fm.yun.radio.phone.AutoRecyleImageView;
import fm.yun.radio.phone.FriendRadioListFragment;
import fm.yun.radio.phone.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AroundFragment extends ListFragment {
	public static String TAG = "AroundFragment";

	/**
	 * Request code for the location settings screen; onActivityResult matches it to know the user
	 * is back from there.
	 */
	private static int ACTIVITY_RESULT_GPS = 10000;

	/**
	 * Shared by every instance of this fragment: true asks the next onResume to fetch again;
	 * needUpdate sets it and each StatearoundCustomTask constructor clears it.
	 */
	private static boolean sNeed = false;

	LayoutInflater mInflater;
	View mLayoutShareLocation;
	PullToRefreshListView mPullListView;


	public static void needUpdate() {
		sNeed = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so StatearoundAdapter can inflate rows outside onCreateView.
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.social_around_fragment, null);

		mLayoutShareLocation = v.findViewById(R.id.layoutShareLocation);
		// This button sits on the panel shown only while no location provider is on; it opens the
		// system location settings, and the return lands in onActivityResult.
		v.findViewById(R.id.buttonShareLocation).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent settingsIntent = new Intent(
								"android.settings.LOCATION_SOURCE_SETTINGS");
						startActivityForResult(settingsIntent,
								ACTIVITY_RESULT_GPS);
					}
				});

		mPullListView = (PullToRefreshListView) v
				.findViewById(R.id.pull_refresh_list);
		// A pull always fetches, unlike onResume, which fetches only when sNeed is set.
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refresh();
					}
				});

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the settings screen re-runs refresh whatever the result code, so a
		// provider turned on there shows the list at once and one left off shows the
		// share-location panel again.
		if (requestCode == ACTIVITY_RESULT_GPS) {
			refresh();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// After logout the old neighbours are dropped; showAroundList does nothing while
		// mDataAround is null, so the list stays empty.
		if (!CommonModule.isLogining()) {
			mDataAround = null;
			setListAdapter(null);
		}

		refresh(sNeed);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row id is used rather than position because position counts the pull-to-refresh
		// header row, while the id an ArrayAdapter reports is its own item index.
		String userMd5 = ((StatearoundAdapter) getListAdapter()).getItem((int) id).mUserid;
		goToFriendRadioList(userMd5);
	}

	private void goToFriendRadioList(String userMd5) {
		// A null user id means no navigation; the hosting activity must implement JumpToRadioList
		// or the cast throws.
		if (userMd5 != null) {
			((FriendRadioListFragment.JumpToRadioList) getActivity()).jumpToStations(userMd5);
		}
	}

	/**
	 * Three outcomes: no provider shows the share-location panel and hides the list; provider on
	 * and logged in starts a fetch only if sNeed is set and shows the list; provider on but logged
	 * out stops the spinner and shows a toast.
	 */
	private void refresh(boolean need) {
		if (isGpsEnabled()) {
			if (CommonModule.isLogining()) {
				Pair<String, String> pair = MusicUtils.getInstance()
						.getLocation();
				if (sNeed) {
					sNeed = false;
					new StatearoundCustomTask(pair.first, pair.second)
							.execute();
				}
				mPullListView.setVisibility(View.VISIBLE);
			} else {
				// No task will run to end the pull, so the spinner is stopped here.
				mPullListView.onRefreshComplete();
				CommonModule.showToastLong(getActivity(),
						R.string.social_no_login);
			}
			// Rebinds whatever mDataAround already holds, so the list is visible before, or
			// without, a new result.
			showAroundList();
			mLayoutShareLocation.setVisibility(View.INVISIBLE);
		} else {
			mPullListView.onRefreshComplete();
			mLayoutShareLocation.setVisibility(View.VISIBLE);
			mPullListView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same as refresh(boolean) but always fetches; used by a pull and by the return from location
	 * settings.
	 */
	private void refresh() {
		if (isGpsEnabled()) {
			if (CommonModule.isLogining()) {
				Pair<String, String> pair = MusicUtils.getInstance()
						.getLocation();
				new StatearoundCustomTask(pair.first, pair.second).execute();
				mPullListView.setVisibility(View.VISIBLE);
			} else {
				mPullListView.onRefreshComplete();
				CommonModule.showToastLong(getActivity(),
						R.string.social_no_login);
			}
			showAroundList();
			mLayoutShareLocation.setVisibility(View.INVISIBLE);
		} else {
			mPullListView.onRefreshComplete();
			mLayoutShareLocation.setVisibility(View.VISIBLE);
			mPullListView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * True when either GPS or the network provider is enabled, so network location alone is enough
	 * to show the list.
	 */
	boolean isGpsEnabled() {
		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Null until a fetch succeeds or after logout; each successful fetch replaces the whole list.
	 */
	List<StatearoundTask.StatearoundUser> mDataAround;

	class StatearoundCustomTask extends StatearoundTask {
		public StatearoundCustomTask(String x, String y) {
			super(getActivity(), x, y);
			// Clearing at construction means an onResume that runs before this result arrives does
			// not start a second fetch.
			sNeed = false;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A result that arrives after the fragment's view is gone is discarded; one that
			// arrives while it is only paused is shown.
			if (getView() == null)
				return;

			mPullListView.onRefreshComplete();

			// On failure the old mDataAround stays, so the list keeps its previous rows.
			if (connectServiceSuccess()) {
				Set<String> setUser = new HashSet<String>();
				List<StatearoundUser> list = new ArrayList<StatearoundUser>();
				// Users are merged in group order: groups [A, B] and [C] give [A, B, C].
				for (StatearoundDistance item : mResult) {
					for (StatearoundUser user : item.mUsers) {
						setUser.add(user.mUserphoto);
					}
					list.addAll(item.mUsers);
				}
				mDataAround = list;

				showAroundList();

				// Checked after the new adapter is set, so the toast reflects this result.
				if (getListAdapter().getCount() == 0)
					CommonModule.showToastLong(getActivity(), "暂时没有发现附近的人");
			} else {
				showErrorMsg();
			}
		}
	}

	public void showAroundList() {
		if (mDataAround != null) {
			StatearoundAdapter adapter = new StatearoundAdapter(mDataAround);
			setListAdapter(adapter);

			// Rows here have no long-press menu.
			enableContextMenu(false);
		}
	}

	protected class CustomDownloadImage extends ImageManager {
		int mPos;

		public CustomDownloadImage(String url, int pos) {
			super(getActivity(), url, ImageDir.StationSmall);
			mPos = pos;
		}

		public CustomDownloadImage(String url, int pos, ImageDir dir) {
			super(getActivity(), url, dir);
			mPos = pos;
		}

		@Override
		protected void onResult(Drawable result) {
			// Only a row still on screen forces a redraw: with mPos 3 and one header row, pos is
			// 4; if rows 0 to 6 are visible the adapter is notified, if 10 to 16 are, nothing
			// happens.
			if (result != null && AroundFragment.this.isResumed()) {
				int first = AroundFragment.this.getListView()
						.getFirstVisiblePosition();
				int last = AroundFragment.this.getListView()
						.getLastVisiblePosition();
				// List positions count the pull-to-refresh header row; mPos does not.
				int pos = mPos + AroundFragment.this.getListView().getHeaderViewsCount();
				if (first <= pos && pos <= last)
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
		}
	}

	class StatearoundAdapter extends ArrayAdapter<StatearoundTask.StatearoundUser> {
		public StatearoundAdapter(List<StatearoundTask.StatearoundUser> list) {
			super(getActivity(), R.layout.social_around_list_item, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused as is; every field below is reset for the new user.
			if (view == null) {
				view = mInflater.inflate(R.layout.social_around_list_item,
						null, false);
			}

			final StatearoundTask.StatearoundUser data = getItem(position);
			((TextView) view.findViewById(R.id.textViewNickname))
					.setText(data.mNickname);
			((TextView) view.findViewById(R.id.textViewDistance))
					.setText(data.mDistance);

			AutoRecyleImageView imageViewUser = (AutoRecyleImageView) view
					.findViewById(R.id.imageViewUser);

			// A loader is made on each bind and given the position so its onResult can tell
			// whether that row is still visible.
			CustomDownloadImage downloadImage = new CustomDownloadImage(
					data.mUserphoto, position, ImageManager.ImageDir.User);
			imageViewUser.setImageDrawableAutoRecyle(downloadImage
					.getDrawable());

			View viewAddFriend = view.findViewById(R.id.buttonAddFriend);
			// INVISIBLE rather than GONE keeps the row layout the same for friends and
			// non-friends.
			if (data.mIsFriend) {
				viewAddFriend.setVisibility(View.INVISIBLE);
			} else {
				viewAddFriend.setVisibility(View.VISIBLE);
			}

			viewAddFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hidden at once so it cannot be tapped twice; FollowuserCustomTask's
					// notifyDataSetChanged later rebinds the row, which shows or hides it from
					// mIsFriend.
					v.setVisibility(View.INVISIBLE);
					new FollowuserCustomTask(data).execute();
				}
			});

			return view;
		}
	}

	/**
	 * Any exception from getListView or the (un)registration is ignored.
	 */
	private void enableContextMenu(boolean able) {
		try {
			if (able)
				registerForContextMenu(getListView());
			else
				unregisterForContextMenu(getListView());
		} catch (Exception e) {
		}
	}

	class FollowuserCustomTask extends FollowuserTask {
		StatearoundTask.StatearoundUser mData;

		public FollowuserCustomTask(StatearoundTask.StatearoundUser data) {
			super(getActivity(), data.mUserid);
			mData = data;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (connectServiceSuccess()) {
				// Code 0 marks the user as a friend; code 13 shows a dialog that this user cannot
				// be added; any other code changes nothing, so the rebind below shows the button
				// again.
				if (mErrorCode == 0) {
					mData.mIsFriend = true;
					CommonModule.showToastShort(getActivity(), "添加朋友成功");
				} else if (mErrorCode == 13) {
					// 不让当前用户关注
					mData.mIsFriend = false;
					new AlertDialog.Builder(mContext)
							.setTitle(mData.mNickname + " 不允许你添加为好友")
							.setPositiveButton(R.string.button_ok, null)
							.create().show();
				}
			} else {
				// A failed connection clears mIsFriend so the redraw brings the follow button
				// back.
				mData.mIsFriend = false;
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.error_follow_friend)
						.setPositiveButton(R.string.button_ok, null).create()
						.show();
			}
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}
}
