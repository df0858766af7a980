/*
 * Searches users by the typed text and lists them with avatar and an add-friend button. Each text
 * change starts a new FindfriendCustomTask and abandons the old one, and a result is dropped
 * unless its task is the newest, so the list follows the latest query. The adapter reads mData
 * directly; the find result replaces it and the list is refreshed. Tapping add runs
 * FollowuserCustomTask, which sets that item's mIsFriend and refreshes, and avatars load through
 * CustomDownloadImage, which refreshes when an image for a visible row arrives.
 */
package fm.yun.radio.phone;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.FindfriendTask;
import fm.yun.radio.common.nettask.FollowuserTask;
import fm.yun.radio.common.nettask.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class FriendFindActivity extends ListActivity {
	// 控件定义
	EditText mEnter;
	ImageButton mBtnDelete;
	// 任务定义
	FindfriendCustomTask mFindTask;
	// 数据定义
	List<FindfriendTask.XmlResultFindfriend> mData = new ArrayList<FindfriendTask.XmlResultFindfriend>();
	// 内部变量
	LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.friend_find_activity);
		mEnter = (EditText) findViewById(R.id.edit_enter);
		mBtnDelete = (ImageButton) findViewById(R.id.button_delete_all);
		// Disabled at first because the box starts empty; the text watcher enables it.
		mBtnDelete.setEnabled(false);
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnDelete.setEnabled(false);
				// setText fires the watcher at once, whose empty-text branch already abandons and
				// clears mFindTask before the check below.
				mEnter.setText("");
				if(mFindTask != null){
					mFindTask.abandonTask();	// 放弃上需请求，防止返回结果
					mFindTask = null;
				}
			}
		});
		mEnter.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int len = s.length();
				if (len == 0) {
					mBtnDelete.setEnabled(false);
					if(mFindTask != null){
						mFindTask.abandonTask();	// 放弃上需请求，防止返回结果
						mFindTask = null;
					}
				} else {
					mBtnDelete.setEnabled(true);
					// Each change starts a search right away, with no delay between requests.
					onClickFindfriend(null);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) { }
		});
		UsersAdapter adapter = new UsersAdapter();
		setListAdapter(adapter);
		// The empty view is hidden until the list is first updated.
		findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		if(mFindTask != null){
			mFindTask.abandonTask();	// 放弃上需请求，防止返回结果
			mFindTask = null;
		}
		super.onDestroy();
	}
	
	public void onClickFindfriend(View v) {
		String enter = mEnter.getText().toString();
		if (enter.length() == 0){
			return;
		}
		if(mFindTask != null){
			mFindTask.abandonTask();
		}
		mFindTask = new FindfriendCustomTask();
		mFindTask.execute();
	}

	public void onClickBack(View v){
		CommonModule.popSoftkeyboard(this, mEnter, false);
		onBackPressed();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);	
	}

	class FindfriendCustomTask extends FindfriendTask{
		public FindfriendCustomTask() {
			// The query is read when the task is built, so later typing does not change it.
			super(FriendFindActivity.this, mEnter.getText().toString());
		}
		@Override
		protected boolean connectServiceSuccess() {
			// Success here means only mErrorCode 0.
			return mErrorCode == 0;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (!isNewestTask()) {
				return;	// 忽略旧任务
			}
			mFindTask = null;
			// Its return value is unused; a null mResult leaves the previous list on screen.
			connectServiceSuccess();
			if(mResult != null){
				FriendFindActivity.this.mData = mResult;
			}
			UsersAdapter adapter = (UsersAdapter) getListAdapter();
			adapter.notifyDataSetChanged();
		}
		
	}

	class FollowuserCustomTask extends FollowuserTask{
		FindfriendTask.XmlResultFindfriend mData;
		public FollowuserCustomTask(FindfriendTask.XmlResultFindfriend data){
			super(FriendFindActivity.this, data.mUserId);
			mData = data;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing()) {
				return;
			}
			if (connectServiceSuccess()) {
				// 0 marks the user a friend and flags friend data for update; 13 means the user
				// refuses to be added; any other code with a good connection changes nothing but
				// the list still refreshes.
				if ( mErrorCode == 0 ) {
					mData.mIsFriend = true;
					CommonModule.showToastShort(FriendFindActivity.this, "添加成功"); 
					UserInfo.resetLastRecent(FriendFindActivity.this);
					UserInfo.setNeedUpdateFriends(FriendFindActivity.this, true);
				} else if ( mErrorCode == 13 ) {
					mData.mIsFriend = false;
					new AlertDialog.Builder(mContext)
					.setTitle(mData.mNickname + " 不允许你添加为好友")
					.setPositiveButton(R.string.button_ok, null)
					.create().show();
				}
			} else {
				mData.mIsFriend = false;
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.error_follow_friend)
				.setPositiveButton(R.string.button_ok, null)
				.create().show();
			}
			// The refresh hides or shows the row's add button from the new mIsFriend.
			UsersAdapter adapter = (UsersAdapter) getListAdapter();
			adapter.notifyDataSetChanged();
		}
	}
	
	public class UsersAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mData.size();
		}
		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated without a parent and reused through convertView.
				convertView = mInflater.inflate(R.layout.friend_find_item, null);
			}
			final FindfriendTask.XmlResultFindfriend data = (FindfriendTask.XmlResultFindfriend) getItem(position);
			TextView textViewName = (TextView) convertView
					.findViewById(R.id.textViewName);
			textViewName.setText(data.mNickname);
			
			ImageView imageIcon = (ImageView) convertView.findViewById(R.id.imageIcon);
			// A new loader per bind: whatever getDrawable returns now is shown, and onResult
			// triggers a rebind when the download completes.
			CustomDownloadImage image = new CustomDownloadImage(data.mIcon, position);
			imageIcon.setImageDrawable(image.getDrawable());
			
			View viewAddFriend = convertView.findViewById(R.id.button);
			if(data.mIsFriend){
				// INVISIBLE rather than GONE keeps the row layout the same for friends and
				// non-friends.
				viewAddFriend.setVisibility(View.INVISIBLE);
			}else{
				viewAddFriend.setVisibility(View.VISIBLE);
			}
			// Set on every bind, so a reused row acts on its current item.
			viewAddFriend.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(FriendFindActivity.this, "10400");
					
					// The row's item is handed over so the task can change its mIsFriend.
					FollowuserCustomTask task = new FollowuserCustomTask(data);
					task.execute();
				}
			});
			return convertView;
		}
	}

	protected class CustomDownloadImage extends ImageManager {
		int mPos;
		public CustomDownloadImage(String url, int pos) {
			super(FriendFindActivity.this, url, ImageManager.ImageDir.User);
			mPos = pos;
		}
		@Override
		protected void onResult(Drawable result) {
			if (result == null) {
				return;
			}
			if ( !isFinishing() ) {
				int first = getListView().getFirstVisiblePosition();
				int last = getListView().getLastVisiblePosition();

				// Refreshes only if the row that asked is on screen: with first 3 and last 9,
				// position 5 refreshes but 12 does not.
				if ( first <= mPos && mPos <= last ) {
					UsersAdapter adapter = (UsersAdapter) getListAdapter();
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
