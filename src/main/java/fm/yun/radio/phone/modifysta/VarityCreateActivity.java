/*
 * Searches stations as the user types, and adds the picked result as a seed of the station whose
 * id arrives in the INTENT_PARAMS extra. Each text change bumps the shared counter sEnterId and
 * posts a delayed message through SearchHandler. handleCallback starts a CustomSearchSongTask only
 * if that message still carries the newest id. The task's results replace mList with sectioned
 * rows, and setAdapterSearchResult rebuilds the adapter and resets the progress, empty-text and
 * list states. Clicking a non-header row runs MyVarityAddTask, which on success hands the new seed
 * list to VarityFragment.setData and closes the activity.
 */
package fm.yun.radio.phone.modifysta;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.DownloadStationTreeTask.FirstFloor;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.common.nettask.SearchSongTask;
import fm.yun.radio.common.nettask.SearchSongTask.SearchStationItem;
import fm.yun.radio.common.nettask.VarityAddTask;
import fm.yun.radio.phone.CommonModulePhone;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.RoundImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

public class VarityCreateActivity extends ListActivity implements OnTouchListener {
	public static final String TAG = "VarityCreateFragment";
	public static final String INTENT_PARAMS = "INTENT_PARAMS";

	/**
	 * True from onCreate until the next onStart, which clears it before the activity is shown.
	 */
	public boolean isCreated = false;

	protected EditText mEditText;

	ProgressBar mProgressBar;
	TextView mTextEmpty;
	ImageButton mBtnDelete;

	protected SearchAdapter mAdapter;
	/**
	 * A finished search replaces this list with a new object rather than changing it, so an
	 * adapter built over the old list keeps showing old rows until setList runs again.
	 */
	protected List<SearchStationItem> mList = new ArrayList<SearchStationItem>();
	private CustomSearchSongTask mSearchTask;

	String mStationId;

	ProgressDialog mProgressDialog;

	/**
	 * Must run after setContentView because it looks up views in the inflated layout. It also
	 * creates mHandler, which the text watcher added in onResume relies on.
	 */
	public void initControls() {
		mHandler = new SearchHandler(this);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mTextEmpty = (TextView) findViewById(R.id.list_empty);
		mTextEmpty.setVisibility(View.INVISIBLE);
		mBtnDelete = (ImageButton) findViewById(R.id.button_delete_all);
		// Stays disabled until text is entered; the text watcher and setControlsStyle turn it back
		// on.
		mBtnDelete.setEnabled(false);
		mBtnDelete.setOnClickListener(new OnClickListener() {
			// Clearing the text fires the text watcher with an empty string, which makes pending
			// searches stale and empties the list. Focus and the keyboard are then restored so the
			// user can type again at once.
			@Override
			public void onClick(View v) {
				mBtnDelete.setEnabled(false);
				mEditText.setText("");
				mEditText.requestFocus();
				popSoftkeyboard(true);
				mTextEmpty.setVisibility(View.INVISIBLE);
			}
		});
		mEditText = (EditText) findViewById(R.id.edit_enter);

		getListView().setOnTouchListener(this);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// A non-null event means the action came from a key event rather than the soft
			// keyboard's action button. Returning false keeps the default editor handling.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null) {
					// 在TextView中获得一个按键
					popSoftkeyboard(false);
				}
				return false;
			}
		});
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					popSoftkeyboard(true);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifysta_varity_create_activity);
		isCreated = true;

		mStationId = getIntent().getStringExtra(INTENT_PARAMS);
		initControls();
		// Binds the still-empty mList so the list has an adapter before any search ends.
		setList();

		findViewById(R.id.buttonCannel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popSoftkeyboard(false);
				onBackPressed();
			}
		});
	}

	@Override
	public void onStart() {
		isCreated = false;
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs with the list empty, so it shows the empty text; the next line hides it again so
		// nothing is reported before the user has typed.
		setControlsStyle();
		mTextEmpty.setVisibility(View.INVISIBLE);

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d(TAG, "enter " + s + " " + s.length() + " " + start + " " + before + " " + count);
				// Every change, deletions included, starts a pending state: the progress bar shows
				// and the list is disabled until setControlsStyle or the offline branch below ends
				// it.
				int len = s.length();
				if (len == 0) {
					mTextEmpty.setVisibility(View.INVISIBLE);
					mBtnDelete.setEnabled(false);
				} else {
					mBtnDelete.setEnabled(true);
				}
				mProgressBar.setVisibility(View.VISIBLE);
				getListView().setEnabled(false);
				// A running task is abandoned because its results would belong to older text.
				if (mSearchTask != null) {
					Log.d(TAG, "hhhhhh enterdelete Task");
					mSearchTask.abandonTask();
					mSearchTask = null;
				} else {
					Log.d(TAG, "hhhhhh enterTask is null");
				}
				String enter = s.toString();
				// Incrementing sEnterId makes any queued message stale, so a search for earlier
				// characters cannot refill the list after it was cleared.
				if (enter.length() == 0) {
					mList.clear();
					sEnterId++;
					setAdapterSearchResult();
					// setAdapterSearchResult shows the empty text for an empty adapter, so it is
					// hidden again here.
					mTextEmpty.setVisibility(View.INVISIBLE);
				} else {
					if (CommonModule.isNetworkAvailableToast(VarityCreateActivity.this)) {
						// Debounce: only the latest input id is searched after the delay
						Message msg = new Message();
						msg.arg1 = ++sEnterId;
						msg.obj = enter;
						// For example, typing "a" then "b" within 500 ms posts ids 5 and 6 with
						// "a" and "ab". When id 5 arrives, sEnterId is already 6, so only "ab" is
						// searched.
						mHandler.sendMessageDelayed(msg, 500);
					} else {
						// No search runs, so nothing else would end the pending state.
						mProgressBar.setVisibility(View.INVISIBLE);
						getListView().setEnabled(true);
					}
				}
				Log.d(TAG, "hhhhhh send id " + sEnterId + " ");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mEditText.requestFocus();
	}

	@Override
	public void onDestroy() {
		if (mSearchTask != null) {
			mSearchTask.abandonTask();
			mSearchTask = null;
		}
		// Makes any delayed search message still in the queue stale, so none of them starts a task
		// for the destroyed activity.
		++sEnterId;
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the list hides the keyboard. Returning false lets the list still handle the
		// touch as a scroll or click.
		if (v == getListView() && event.getAction() == MotionEvent.ACTION_DOWN) {
			popSoftkeyboard(false);
		}
		return false;
	}

	private void popSoftkeyboard(boolean pop) {
		CommonModule.popSoftkeyboard(this, mEditText, pop);
	}

	/**
	 * Calls setList rather than notifyDataSetChanged because mList may now be a new object.
	 */
	private void setAdapterSearchResult() {
		setList();
		setControlsStyle();
	}

	/**
	 * Ends the pending state begun in onTextChanged. The delete button is only ever enabled here,
	 * never disabled, so an empty result leaves it as the text watcher set it.
	 */
	private void setControlsStyle() {
		if (!mList.isEmpty()) {
			mBtnDelete.setEnabled(true);
		}
		mProgressBar.setVisibility(View.INVISIBLE);
		if (mAdapter.isEmpty()) {
			mTextEmpty.setVisibility(View.VISIBLE);
		} else {
			mTextEmpty.setVisibility(View.INVISIBLE);
		}
		getListView().setEnabled(true);
	}

	/**
	 * Runs on a timer thread and forwards its stored input to mHandler, which was created on the
	 * main thread in initControls.
	 */
	class TimerTaskSearch extends TimerTask {
		String mEnter;

		public TimerTaskSearch(String enter) {
			mEnter = enter;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = mEnter;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the main thread through SearchHandler. Messages whose arg1 no longer equals sEnterId
	 * are dropped, so only the last input of a burst is searched; an older search still running is
	 * cancelled first.
	 */
	private void handleCallback(Message msg) {
		if (msg.arg1 == sEnterId) {
			String enter = (String) msg.obj;
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}

			mSearchTask = new CustomSearchSongTask(this, enter);
			mSearchTask.execute();
		}
	}

	/**
	 * Builds a new adapter over whatever object mList is now; it must run after every replacement
	 * of mList.
	 */
	public void setList() {
		mAdapter = new SearchAdapter(this, mList);
		setListAdapter(mAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		SearchStationItem sr = (SearchStationItem) mAdapter.getItem(position);
		// Group header rows carry no id and add nothing.
		if (sr.mId.length() == 0) {
			return;
		}

		// The dialog cannot be cancelled, so the user cannot start a second add while one runs;
		// MyVarityAddTask.onPostExecute dismisses it.
		mProgressDialog = ProgressDialog.show(this, "", "正在添加种子", false, false);
		new MyVarityAddTask(sr.mId, sr.mType).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results other than RESULT_OK reach the superclass.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Lists the names of the first level of the station tree loaded through UserInfo, one row per
	 * FirstFloor. Every row uses one layout, so convertView is reused as is.
	 */
	public static class ListPubicAdapter extends BaseAdapter {
		private ArrayList<FirstFloor> mFirstFloor;
		private LayoutInflater mInflater;

		public ListPubicAdapter(Context ctx) {
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFirstFloor = UserInfo.loadStationTree(ctx);
		}

		@Override
		public int getCount() {
			return mFirstFloor.size();
		}

		@Override
		public Object getItem(int position) {
			return mFirstFloor.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.create_radio_public2_list_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textViewTitle);

			FirstFloor ff = (FirstFloor) getItem(position);
			textView.setText(ff.mName);

			return convertView;
		}
	}

	/**
	 * Header rows and station rows share one list without separate view types.
	 */
	public static class SearchAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater mInflater;

		List<SearchStationItem> mResults;

		Set<String> mSetIconUrl = new HashSet<String>();

		public SearchAdapter(Context ctx, List<SearchStationItem> results) {
			mContext = ctx;
			mResults = results;
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return mResults.size();
		}

		@Override
		public Object getItem(int position) {
			return mResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchStationItem data = (SearchStationItem) getItem(position);
			// Items without an id are section headers
			if (data.mId.length() == 0) {
				// A recycled view may have the other layout; a missing view id shows this, and the
				// row is inflated anew.
				if (convertView == null || convertView.findViewById(R.id.textViewTitle) == null) {
					convertView = mInflater.inflate(R.layout.create_radio_list_title, parent, false);
				}
				TextView title = (TextView) convertView.findViewById(R.id.textViewTitle);
				title.setText(data.mType);
			} else {
				if (convertView == null || convertView.findViewById(R.id.radio_station_title) == null) {
					convertView = mInflater.inflate(R.layout.create_radio_list_item, parent, false);
				}
				TextView title = (TextView) convertView.findViewById(R.id.radio_station_title);
				TextView artist = (TextView) convertView.findViewById(R.id.radio_station_artist);
				// When both title and artist are empty, mName is shown instead.
				if (data.mTitle.length() == 0 && data.mArtist.length() == 0) {
					title.setText(data.mName);
					artist.setText("");
				} else {
					title.setText(data.mTitle);
					artist.setText(data.mArtist);
				}
				RoundImageView image = (RoundImageView) convertView.findViewById(R.id.image_song);

				// A new loader is made on each bind. Its onResult refreshes the list when the
				// image for this position arrives, which runs getView again for the visible rows.
				CustomDownloadImage imageManager = new CustomDownloadImage(mContext, (ListView) parent, data.mIcon, position);
				image.setRoundImageDrawable(imageManager.getDrawable());
			}
			return convertView;
		}
	}

	/**
	 * Shared by every instance; counts text changes and marks which delayed message is the newest.
	 */
	static int sEnterId = 0;
	SearchHandler mHandler;

	/**
	 * Holds the activity weakly so delayed messages do not keep it alive; once it has been
	 * collected, messages are dropped.
	 */
	static class SearchHandler extends Handler {
		WeakReference<VarityCreateActivity> mParent;

		public SearchHandler(VarityCreateActivity activity) {
			mParent = new WeakReference<VarityCreateActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			VarityCreateActivity parent = mParent.get();
			if (parent != null) {
				parent.handleCallback(msg);
			}
		}
	};

	class CustomSearchSongTask extends SearchSongTask {
		private final String sArtise = "歌手电台";
		private final String sTitle = "歌曲电台";
		private final String sStyle = "曲风电台";

		public CustomSearchSongTask(ContextWrapper context, String search) {
			super(context, search, false);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Older tasks leave the list alone. The newest one builds a new list with the order
			// styles, artists, titles, and puts a header item before each non-empty group; the
			// header's only assigned field is mType. For example, 2 styles, no artists and 1 title
			// give 5 rows: header, style, style, header, title.
			if (isNewestTask()) {
				mSearchTask = null;
				mList = new ArrayList<SearchStationItem>();
				if (mResult.mStyles.size() > 0) {
					SearchStationItem item = new SearchStationItem();
					item.mType = sStyle;
					mList.add(item);
					mList.addAll(mResult.mStyles);
				}
				if (mResult.mArtists.size() > 0) {
					SearchStationItem item = new SearchStationItem();
					item.mType = sArtise;
					mList.add(item);
					mList.addAll(mResult.mArtists);
				}
				if (mResult.mTitles.size() > 0) {
					SearchStationItem item = new SearchStationItem();
					item.mType = sTitle;
					mList.add(item);
					mList.addAll(mResult.mTitles);
				}
				setAdapterSearchResult();
				mProgressBar.setVisibility(View.INVISIBLE);
			}
			Log.d("AsyncNetworkTask", "task return");
		}
	}

	/**
	 * Uses the StationSmall directory unless another ImageDir is given.
	 */
	protected static class CustomDownloadImage extends ImageManager {
		int mPos;
		ListView mListView;

		public CustomDownloadImage(Context ctx, ListView list, String url, int pos) {
			super(ctx, url, ImageDir.StationSmall);
			mPos = pos;
			mListView = list;
		}

		public CustomDownloadImage(Context ctx, ListView list, String url, int pos, ImageDir dir) {
			super(ctx, url, dir);
			mPos = pos;
			mListView = list;
		}

		@Override
		protected void onResult(Drawable result) {
			// Only rows that are visible right now are refreshed, while the list is on screen.
			// mPos is the position at bind time.
			if (result != null && mListView.getWindowToken() != null) {
				int first = mListView.getFirstVisiblePosition();
				int last = mListView.getLastVisiblePosition();
				if (first <= mPos && mPos <= last) {
					((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sends the picked item's id and type together with the station id from the intent.
	 */
	class MyVarityAddTask extends VarityAddTask {

		public MyVarityAddTask(String id, String type) {
			super(VarityCreateActivity.this, VarityCreateActivity.this.mStationId, id, type);
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			// Code 0 passes the returned seeds and the full flag to VarityFragment, whose onResume
			// shows them, and then closes this activity with a reverse slide. Codes 10, 11 and 12
			// report a system error, a seed already added or a full seed list. Any other code only
			// closes the progress dialog.
			if (connectServiceSuccess()) {
				if (mErrorCode == 0) {
					VarityFragment.setData(mSeeds, mIsFull);
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				} else if (mErrorCode == 10) {
					CommonModulePhone.showWarningDialog(mContext, "系统错误");
				} else if (mErrorCode == 11) {
					CommonModulePhone.showWarningDialog(mContext, "你已经添加过这个种子");
				} else if (mErrorCode == 12) {
					CommonModulePhone.showWarningDialog(mContext, "种子数量已达到最大");
				}
			} else {
				CommonModulePhone.showWarningDialog(mContext, "添加种子失败");
			}
		}
	}

}
