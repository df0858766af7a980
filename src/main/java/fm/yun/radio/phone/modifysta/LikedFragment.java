/*
 * Lists the songs marked as liked and disliked for one station and lets the user delete entries.
 * onCreate reads the station params first, so LikeListCustomTask, started from onCreateView, can
 * use the station id. When the lists arrive, LikeAdapter flattens both groups into one list with a
 * header row before each non-empty group. The empty view is shown if nothing came back. A long
 * press opens a one-entry context menu, and choosing it starts LikeDelCustomTask for that row,
 * which drops the row from the adapter by position once the server reports success.
 */
package fm.yun.radio.phone.modifysta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.nettask.CraeteRadioStationTask.CreateStationParams;
import fm.yun.radio.common.nettask.LikeDelTask;
import fm.yun.radio.common.nettask.LikeListTask;
import fm.yun.radio.common.nettask.LikeListTask.LikeItem;
import fm.yun.radio.common.nettask.LikeListTask.LikeType;
import fm.yun.radio.phone.R;

import java.util.ArrayList;
import java.util.List;

public class LikedFragment extends Fragment{

	public static final String TAG = "LikedFragment";

	CreateStationParams mParams;
	ListView mListView;
	View mListEmpty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParams = getArguments().getParcelable(StationModifyActivity.IntentParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.modifysta_liked_fragment, container,
				false);
		mListView  = (ListView)v.findViewById(android.R.id.list);
		mListEmpty = v.findViewById(android.R.id.empty);
		registerForContextMenu(mListView);
		new LikeListCustomTask().execute();
		return v;
	}

	public class LikeAdapter extends BaseAdapter {
		/**
		 * Headers and songs share one index space, so a ListView position maps directly to an
		 * index here; for example 2 likes and 1 dislike give [like header, L1, L2, dislike header,
		 * D1], five rows.
		 */
		List<LikeItem> mData = new ArrayList<LikeItem>();


		public LikeAdapter(List<LikeItem> listLike, List<LikeItem> listDislike) {

			// each non-empty group is preceded by a header item without a sid
			if(listLike.size()>0) {
				LikeItem item = new LikeItem();
				item.mType = LikeType.like;
				mData.add(item);
				mData.addAll(listLike);
			}
			if(listDislike.size()>0) {
				LikeItem item = new LikeItem();
				item.mType = LikeType.dislike;
				mData.add(item);
				mData.addAll(listDislike);
			}
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isEnabled(int position) {
			LikeItem item = (LikeItem) getItem(position);
			// Header rows have no sid, so they are reported as not selectable.
			return item.mSid.length()!=0;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void removeItem(int pos) {
			// Out-of-range positions are ignored, so the list is left unchanged for them.
			if(pos>=0&&pos<mData.size())
			{
				mData.remove(pos);
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LikedFragment.this
					.getLayoutInflater(null);
			LikeItem item = (LikeItem) getItem(position);

			if (item.mSid.length() == 0) {

				// A recycled view is reused only if it has the header layout's imageView; a song
				// row view lacks it, so a fresh header view is inflated instead.
				if (convertView == null
						|| convertView.findViewById(R.id.imageView) == null) {
					convertView = inflater.inflate(
							R.layout.my_radio_item_modify_title, null);
				}

				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.imageView);

				if (item.mType == LikeType.like){
					imageView.setImageResource(R.drawable.play_btn_good);
				}
				else{
					imageView.setImageResource(R.drawable.play_btn_bad);
				}

			} else {
				// Same check for song rows: a recycled header view has no textViewSong and is
				// replaced.
				if (convertView == null
						|| convertView.findViewById(R.id.textViewSong) == null) {
					convertView = inflater.inflate(
							R.layout.my_radio_item_modify_like, null);
				}
				TextView textTitle = (TextView) convertView
						.findViewById(R.id.textViewSong);
				textTitle.setText(item.mTitle);
				TextView textArtist = (TextView) convertView
						.findViewById(R.id.textViewSinger);
				textArtist.setText(item.mArtist);

			}

			return convertView;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		menu.add("删除");

	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) aItem.getMenuInfo();
		// The row position from the menu info is also passed to the task, so the same index can be
		// removed once the delete succeeds.
		LikeItem item = (LikeItem) mListView.getAdapter().getItem(info.position);
		new LikeDelCustomTask(item, info.position).execute();
		return true;
	}

	class LikeDelCustomTask extends LikeDelTask {

		int mPos;
		public LikeDelCustomTask(LikeItem item, int pos) {
			// The server call gets the item's type as text, the station id from the fragment's
			// params and the song's sid.
			super(LikedFragment.this.getActivity(), item.mType.toString(),LikedFragment.this.mParams.mId,item.mSid);
			mPos = pos;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (connectServiceSuccess()) {
				LikeAdapter adapter = (LikeAdapter) mListView.getAdapter();
				// Removes the row at the position captured when the delete was requested.
				adapter.removeItem(mPos);
			} else {
				CommonModule.showToastLong(getActivity(),"删除失败");
			}
		}
	}

	public class LikeListCustomTask extends LikeListTask{

		public LikeListCustomTask() {
			super(LikedFragment.this.getActivity(), LikedFragment.this.mParams.mId);
		}

		@Override
		protected void onPostExecute(Void result) {
			// A late response is dropped once the fragment's view is gone, so it never touches a
			// list that is no longer shown; a paused screen still gets its list.
			if(LikedFragment.this.getView() == null) {
				return;
			}
			if (connectServiceSuccess()) {
				LikeAdapter adapter = new LikeAdapter(mResultListLike, mResultListDislike);
				mListView.setAdapter(adapter);

				// getCount reflects the new adapter including header rows, so it is zero only when
				// both groups came back empty.
				if(mListView.getCount()==0) {
					mListEmpty.setVisibility(View.VISIBLE);
				}
				else {
					mListEmpty.setVisibility(View.GONE);
				}
			}
			// super.onPostExecute runs whether or not the request succeeded, but not when the view
			// is already gone.
			super.onPostExecute(result);
		}
	}
}
