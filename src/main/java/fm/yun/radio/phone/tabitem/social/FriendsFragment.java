/*
 * Shows the logged-in user's friend lists in a pull-to-refresh list, with a radio group choosing
 * between the users followed and the followers. GetfriendlistCustomTask fetches both lists into
 * mDataFriends, and showFriendsList builds a FriendlistAdapter over whichever one is checked,
 * setting the empty-list text to match. A fetch can run on view creation, on a pull and on resume,
 * gated by the static sNeed and a flag kept through UserInfo. On the following list a long-press
 * menu removes an entry through CannelfollowCustomTask, which drops it from the adapter on
 * success.
 */
package fm.yun.radio.phone.tabitem.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.CancelfollowTask;
import fm.yun.radio.common.nettask.GetfriendlistTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.phone.AutoRecyleImageView;
import fm.yun.radio.phone.FriendRadioListFragment;
import fm.yun.radio.phone.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendsFragment extends ListFragment {
	public static String TAG = "FriendsFragment";

	final static int CONTEXT_MENU_DELETE_FRIEND = 100;

	LayoutInflater mInflater;

	PullToRefreshListView mPullListView;
	RadioGroup mRadioGroupFriend;
	RadioButton mRadioButtonFollowing;
	/**
	 * Shared by every instance; needUpdate sets it and each GetfriendlistCustomTask constructor
	 * clears it.
	 */
	private static boolean sNeed = false;

	public static void needUpdate() {
		sNeed = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.social_friends_fragment, null);

		mPullListView = (PullToRefreshListView) v
				.findViewById(R.id.pull_refresh_list);
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull always fetches and leaves the stored UserInfo flag alone.
						new GetfriendlistCustomTask().execute();
					}
				});

		mRadioGroupFriend = (RadioGroup) v.findViewById(R.id.radioGroupFriend);
		mRadioGroupFriend
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Switching tabs rebuilds the adapter from mDataFriends without going to
						// the network.
						showFriendsList();
					}
				});
		mRadioButtonFollowing = (RadioButton) v
				.findViewById(R.id.radioFollowing);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Either flag asks for a fetch; refresh clears the stored one in any case.
		refresh(sNeed || UserInfo.getNeedUpdateFriends(getActivity()));

		super.onViewCreated(view, savedInstanceState);
	}

	public void refresh(boolean need) {
		// The stored flag is cleared first, so the next onResume does not fetch again; a caller
		// that wants the fetch the flag asked for passes need true.
		UserInfo.setNeedUpdateFriends(getActivity(), false);

		// When logged out, the data is dropped and showFriendsList then binds an empty result.
		if (CommonModule.isLogining()) {
			if (need)
				new GetfriendlistCustomTask().execute();
		} else {
			CommonModule.showToastLong(getActivity(), R.string.social_no_login);
			mDataFriends = null;
		}
		showFriendsList();
	}

	/**
	 * Like refresh(boolean) but always fetches when logged in; onResume uses it.
	 */
	public void refresh() {
		UserInfo.setNeedUpdateFriends(getActivity(), false);

		if (CommonModule.isLogining()) {
			new GetfriendlistCustomTask().execute();
		} else {
			CommonModule.showToastLong(getActivity(), R.string.social_no_login);
			mDataFriends = null;
		}
		showFriendsList();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only the stored flag is checked here; sNeed is read on view creation.
		if (UserInfo.getNeedUpdateFriends(getActivity())) {
			refresh();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// 点击事件统计
		MobclickAgent.onEvent(getActivity(), "10403");

		// The row id is used rather than position because position counts the pull-to-refresh
		// header row, while the id an ArrayAdapter reports is its own item index.
		String userMd5 = ((FriendlistAdapter) getListAdapter()).getItem((int) id).mUserMd5;
		goToFriendRadioList(userMd5);
	}

	private void goToFriendRadioList(String userMd5) {
		if (userMd5 != null) {
			((FriendRadioListFragment.JumpToRadioList) getActivity()).jumpToStations(userMd5);
		}
	}

	GetfriendlistTask.XmlResultGetfriendlist mDataFriends;

	class GetfriendlistCustomTask extends GetfriendlistTask {
		public GetfriendlistCustomTask() {
			super(getActivity());
			sNeed = false;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A result that arrives after the fragment's view is gone is discarded; one that
			// arrives while it is only paused is shown.
			if (getView() == null)
				return;

			mPullListView.onRefreshComplete();

			if (connectServiceSuccess()) {
				// Both lists are replaced together before the list is rebuilt.
				mDataFriends = mResult;

				Set<String> set = new HashSet<String>();
				for (FollowUser item : mResult.mFollowing) {
					set.add(item.mIcon);
				}
				for (FollowUser item : mResult.mFollowby) {
					set.add(item.mIcon);
				}

				showFriendsList();

			} else {
				// On failure mDataFriends keeps its previous lists.
				showErrorMsg();
			}
		}
	}

	void showFriendsList() {
		// A null result becomes a fresh empty result object so the adapter below is always built
		// over an object.
		if (mDataFriends == null) {
			mDataFriends = new GetfriendlistTask.XmlResultGetfriendlist();
		}

		FriendlistAdapter adapter;
		// Only the following list gets the long-press delete menu; the followers list has it
		// unregistered.
		if (mRadioButtonFollowing.isChecked()) {
			adapter = new FriendlistAdapter(mDataFriends.mFollowing);
			enableContextMenu(true);
		} else {
			adapter = new FriendlistAdapter(mDataFriends.mFollowby);
			enableContextMenu(false);
		}

		setListAdapter(adapter);

		// The empty-view text follows the checked tab, so it stays right after each switch.
		String s = mRadioButtonFollowing.isChecked() ? "你没有关注他人" : "暂时没有粉丝";
		((TextView) getView().findViewById(android.R.id.empty)).setText(s);
	}

	protected class CustomDownloadImage extends ImageManager {
		int mPos;

		public CustomDownloadImage(String url, int pos) {
			super(getActivity(), url, ImageManager.ImageDir.StationSmall);
			mPos = pos;
		}

		public CustomDownloadImage(String url, int pos, ImageDir dir) {
			super(getActivity(), url, dir);
			mPos = pos;
		}

		@Override
		protected void onResult(Drawable result) {
			// Only a row still on screen forces a redraw: with mPos 2 and one header row, pos is
			// 3; if rows 0 to 5 are visible the adapter is notified.
			if (result != null && FriendsFragment.this.isResumed()) {
				int first = FriendsFragment.this.getListView()
						.getFirstVisiblePosition();
				int last = FriendsFragment.this.getListView()
						.getLastVisiblePosition();
				// List positions count the pull-to-refresh header row; mPos does not.
				int pos = mPos + FriendsFragment.this.getListView().getHeaderViewsCount();
				if (first <= pos && pos <= last)
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
		}
	}

	@SuppressLint("NewApi")
	class FriendlistAdapter extends ArrayAdapter<GetfriendlistTask.FollowUser> {
		public FriendlistAdapter(List<GetfriendlistTask.FollowUser> list) {
			super(getActivity(), R.layout.social_friends_list_item, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused as is; the nickname and image are reset for each bind.
			final GetfriendlistTask.FollowUser data = getItem(position);

			if (view == null) {
				view = mInflater.inflate(R.layout.social_friends_list_item,
						null, false);
			}

			((TextView) view.findViewById(R.id.textViewNickname))
					.setText(data.mNickname);

			AutoRecyleImageView imageView = (AutoRecyleImageView) view
					.findViewById(R.id.imageViewUser);

			String url = data.mIcon;
			CustomDownloadImage downloadImage = new CustomDownloadImage(url,
					position, ImageManager.ImageDir.User);
			imageView.setImageDrawableAutoRecyle(downloadImage.getDrawable());

			return view;
		}
	}

	private void enableContextMenu(boolean able) {
		try {
			if (able)
				registerForContextMenu(getListView());
			else
				unregisterForContextMenu(getListView());
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu has a single entry, delete.
		menu.add(0, CONTEXT_MENU_DELETE_FRIEND, 0, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.id is the adapter's own index, not counting the header row; other menu items fall
		// through to the superclass.
		if (item.getItemId() == CONTEXT_MENU_DELETE_FRIEND) {
			GetfriendlistTask.FollowUser followUser = ((FriendlistAdapter) getListAdapter())
					.getItem((int) info.id);
			new CannelfollowCustomTask(followUser).execute();
		}

		return super.onContextItemSelected(item);
	}

	class CannelfollowCustomTask extends CancelfollowTask {
		GetfriendlistTask.FollowUser mFollowUser;
		// The following list's adapter, kept in case the user switches to the followers tab meanwhile.
		FriendlistAdapter mAdapter = (FriendlistAdapter) getListAdapter();

		public CannelfollowCustomTask(GetfriendlistTask.FollowUser followUser) {
			super(getActivity(), followUser.mUserId);
			mFollowUser = followUser;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On success the entry is removed from the captured adapter; on failure it stays and a
			// toast is shown.
			if (connectServiceSuccess()) {
				UserInfo.resetLastRecent(getActivity());
				mAdapter.remove(mFollowUser);
			} else {
				CommonModule.showToastShort(getActivity(), "删除朋友失败");
			}
		}
	}
}
