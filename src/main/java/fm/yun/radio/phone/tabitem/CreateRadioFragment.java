package fm.yun.radio.phone.tabitem;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.activity.BaseListCommonFragment;
import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.DownloadStationTreeTask;
import fm.yun.radio.common.nettask.SearchSongTask;
import fm.yun.radio.common.nettask.SearchSongTask.SearchStationItem;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.modifysta.VarityCreateActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tab "CreateRadioActivity": level 1 of the public station tree (listViewPublic) while the search
 * box is empty, otherwise the search hits (the list), a tap on one creates that station. The
 * adapters are VarityCreateActivity's, whose seed search works the same way.
 */
public class CreateRadioFragment extends BaseListCommonFragment implements CreateStationFinish {
	public static final String TAG = "CreateRadioActivity";

	/**
	 * Moves between the tree levels and back to My stations; the host activity implements it.
	 */
	public interface PublicJump {
		void jumpToPublic2(DownloadStationTreeTask.FirstFloor data);

		void jumpToPublic3(DownloadStationTreeTask.SecondFloor data);

		void backToPublic1();

		void backToPublic2();

		void backToMyStationGoToPlay();
	}

	/**
	 * Only the message carrying the latest id starts a search (500 ms after the last key).
	 */
	static int sEnterId = 0;

	EditText mEditText;
	View mBtnDelete;
	View mProgressBar;
	View mTextEmpty;
	ListView mListPublic;
	List<SearchStationItem> mList = new ArrayList<SearchStationItem>();
	CustomSearchSongTask mSearchTask;
	SearchHandler mHandler;
	ProgressDialog mProgressDialog;

	@Override
	public int getActivityLayout() {
		return R.layout.create_radio_fragment;
	}

	@Override
	public void initControls() {
		View v = getView();
		mHandler = new SearchHandler(this);
		mProgressBar = v.findViewById(R.id.progress);
		mTextEmpty = v.findViewById(R.id.list_empty);
		mBtnDelete = v.findViewById(R.id.button_delete_all);
		mEditText = (EditText) v.findViewById(R.id.edit_enter);
		mListPublic = (ListView) v.findViewById(R.id.listViewPublic);

		mListPublic.setAdapter(new VarityCreateActivity.ListPubicAdapter(getActivity()));
		mListPublic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((PublicJump) getActivity()).jumpToPublic2(
						(DownloadStationTreeTask.FirstFloor) parent.getItemAtPosition(position));
			}
		});

		// Touching either list hides the keyboard; the touch still reaches the list.
		View.OnTouchListener hideKeyboard = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					CommonModule.popSoftkeyboard(getActivity(), mEditText, false);
				}
				return false;
			}
		};
		mListPublic.setOnTouchListener(hideKeyboard);
		getListView().setOnTouchListener(hideKeyboard);

		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditText.setText("");
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				search(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		search(mEditText.getText().toString());
	}

	@Override
	public void setList() {
		setListAdapter(new VarityCreateActivity.SearchAdapter(getActivity(), mList));
	}

	void search(String enter) {
		if (mSearchTask != null) {
			mSearchTask.abandonTask();
			mSearchTask = null;
		}
		++sEnterId;
		boolean empty = enter.length() == 0;
		mBtnDelete.setEnabled(!empty);
		mTextEmpty.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mListPublic.setVisibility(empty ? View.VISIBLE : View.GONE);
		getListView().setVisibility(empty ? View.GONE : View.VISIBLE);
		if (empty) {
			mList = new ArrayList<SearchStationItem>();
			setList();
		} else if (CommonModule.isNetworkAvailableToast(getActivity())) {
			// The old hits stay, disabled, until the new ones arrive.
			getListView().setEnabled(false);
			mProgressBar.setVisibility(View.VISIBLE);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(0, sEnterId, 0, enter), 500);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		SearchStationItem sr = (SearchStationItem) l.getItemAtPosition(position);
		// Group headers have no id.
		if (sr.mId.length() == 0) {
			return;
		}
		CommonModule.popSoftkeyboard(getActivity(), mEditText, false);
		// The hit's own type (title, artist or station) is the create source, as it is the seed
		// type when VarityCreateActivity adds it to a station.
		CraeteRadioStationTask.CreateStationParams params = new CraeteRadioStationTask.CreateStationParams(
				sr.mId, sr.mName, "", sr.mType, sr.mIcon);
		if (CommonModule.createStationReal(getActivity(), params)) {
			mProgressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.creating_station), false, false);
		}
	}

	@Override
	public void createStationFinish(boolean result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (result) {
			((PublicJump) getActivity()).backToMyStationGoToPlay();
		}
	}

	@Override
	public void onDestroyView() {
		if (mSearchTask != null) {
			mSearchTask.abandonTask();
			mSearchTask = null;
		}
		// Drops a delayed search still queued for this view.
		++sEnterId;
		super.onDestroyView();
	}

	static class SearchHandler extends Handler {
		WeakReference<CreateRadioFragment> mParent;

		SearchHandler(CreateRadioFragment fragment) {
			mParent = new WeakReference<CreateRadioFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			CreateRadioFragment parent = mParent.get();
			if (parent != null && msg.arg1 == sEnterId) {
				parent.mSearchTask = parent.new CustomSearchSongTask((String) msg.obj);
				parent.mSearchTask.execute();
			}
		}
	}

	class CustomSearchSongTask extends SearchSongTask {

		CustomSearchSongTask(String search) {
			super(getActivity(), search, true);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Results of a superseded search are dropped.
			if (!isNewestTask()) {
				return;
			}
			mSearchTask = null;
			mList = new ArrayList<SearchStationItem>();
			addGroup("曲风电台", mResult.mStyles);
			addGroup("心情电台", mResult.mMoods);
			addGroup("排行榜电台", mResult.mRanks);
			addGroup("歌手电台", mResult.mArtists);
			addGroup("歌曲电台", mResult.mTitles);
			setList();
			getListView().setEnabled(true);
			mProgressBar.setVisibility(View.INVISIBLE);
			mTextEmpty.setVisibility(mList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * A group is led by a header item whose mType is its title (SearchAdapter shows items
		 * without an id as headers).
		 */
		private void addGroup(String title, List<SearchStationItem> items) {
			if (items.size() > 0) {
				SearchStationItem header = new SearchStationItem();
				header.mType = title;
				mList.add(header);
				mList.addAll(items);
			}
		}
	}
}
