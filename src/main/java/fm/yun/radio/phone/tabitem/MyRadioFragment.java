/*
 * Shows the user's saved stations from the content provider, sorted by name, and lets the user
 * play, rename or delete them. setList opens the cursor and adapter that onResume and the click
 * handlers read later, so it has to run before onResume uses mCursorList. Tapping a row starts
 * playback and moves the "playing" marker. A long press hands that row's station params either to
 * a delete task or to the modify screen. A login prompt overlay is shown only when the list has
 * stations and nobody is logged in, and that is checked again on resume and after returning from
 * the login screen.
 */
package fm.yun.radio.phone.tabitem;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.RadioDataBase;
import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.DeleteStationsTask;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.modifysta.StationModifyActivity;

public class MyRadioFragment extends BaseListPhoneFragment {
	public static final String TAG = "MyRadioActivity";
	public final static String MyLikedRadioName = "红心";
	/**
	 * The liked-songs entry uses this fixed id; onListItemClick lets it play without the network
	 * check that other stations need.
	 */
	public final static String MyLikedRadioId = "-1";

	/**
	 * Item ids for the context menu that onContextItemSelected switches on; onCreateContextMenu
	 * lists modify first through its order argument.
	 */
	protected static final int CONTEXT_MENU_MODIFY = 2;
	protected static final int CONTEXT_MENU_DELETE = 1;

	/**
	 * Owned by this fragment: setList replaces it, onDestroy closes it, and onResume reads its row
	 * count.
	 */
	protected Cursor mCursorList;

	/**
	 * Login prompt overlay, found in onActivityCreated; its visibility is set there, in onResume
	 * and in onActivityResult.
	 */
	View mLayoutPrompt;

	/**
	 * Starts the login screen for a result, so onActivityResult can hide the prompt once the user
	 * has logged in.
	 */
	private View.OnClickListener clickLoginPrompt =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), UserLoginActivity.class);
			startActivityForResult(i, LOGIN_RESULT);

		}
	};

	@Override
	public int getActivityLayout() {
		return R.layout.my_radio_activity;
	}

	/**
	 * Request code that links the login launch to its case in onActivityResult.
	 */
	protected final static int LOGIN_RESULT = 221;

	private static final String SORT_BY_NAME = "Sort COLLATE LOCALIZED";
	private static final String SORT_BY_TIME = "LastPlayed desc ";
	protected String mSortRule = "";

	@Override
	public void onDestroy() {
		// The cursor is released here, and clearing the field stops any later code from using a
		// closed cursor.
		if (mCursorList != null) {
			mCursorList.close();
			mCursorList = null;
		}
		super.onDestroy();
	}

	@Override
	public void setList() {
		// The old cursor is closed before a new one is queried, so repeated calls do not leave
		// open cursors behind.
		if (mCursorList != null && !mCursorList.isClosed()) {
			mCursorList.close();
		}
		// The column order matters: onResume reads index 3 as the StaID column when it looks for
		// the playing station.
		mCursorList = getActivity().getContentResolver().query(
				RadioDataBase.MyStationColumns.CONTENT_URI,
				new String[] { "_id",
						"StaName",
						"Icon",
						"StaID",
						"Msg",
						"Pub"},
				null, null, SORT_BY_NAME);

		MyStationCursorAdapter adapter = new MyStationCursorAdapter(getActivity(),
				R.layout.my_station_list_item,
				mCursorList);

		// Set up the adapter.
		setListAdapter(adapter);

		// Long presses on list rows only open onCreateContextMenu after the list is registered.
		registerForContextMenu(getListView());
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// the first entry gets no menu
		if (info.position == 0)	{
		} else {
			menu.add(0, CONTEXT_MENU_MODIFY, 1, R.string.mystation_modify_name);
			menu.add(0, CONTEXT_MENU_DELETE, 2, R.string.delete);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.id is the _id of the pressed row; its params are fetched once and both menu actions
		// use them.
		CraeteRadioStationTask.CreateStationParams params = CommonModule.getMyStationContentToId(
				getActivity(), info.id);

		switch (item.getItemId()) {
		case CONTEXT_MENU_DELETE:
			DeleteStationsTask deleteStationsTask = new DeleteStationsTask(getActivity(), params.mId, false);
			deleteStationsTask.execute();
			break;

		case CONTEXT_MENU_MODIFY:
			Intent i = new Intent(getActivity(),
					StationModifyActivity.class);
			i.putExtra(CommonModule.IntentExtra.CREATE_STATION_PARAMS, params);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.push_stay);
			break;

		default:
			// Returning false lets other handlers take ids this fragment did not add.
			return false;
		}

		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The liked entry plays even when offline. Any other station plays only if the network
		// check passes, and that check shows its own toast when it fails.
		String[] data = getMyRadioIdAndNameFromCursorId(id);
		if (data[0].equals(MyRadioFragment.MyLikedRadioId) || CommonModule.isNetworkAvailableToast(getActivity())) {
			selectStationFromMy(id);

			// The adapter's mView is read as the row marked last; its icon is hidden before the
			// tapped row's icon is shown, so only one row looks as if it is playing.
			View viewLast = ((BaseListPhoneFragment.MyStationCursorAdapter) getListAdapter()).mView;
			if (viewLast != null)
			{
				ImageView imageLast = (ImageView) viewLast.findViewById(R.id.image_playing);
				imageLast.setVisibility(View.INVISIBLE);
			}

			ImageView image = (ImageView) v.findViewById(R.id.image_playing);
			image.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case LOGIN_RESULT:
			if (CommonModule.isLogining()) {
				// The prompt is hidden only after a successful login; a cancelled login leaves it
				// as it was.
				mLayoutPrompt.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Records an analytics event each time the fragment's activity is created.
		MobclickAgent.onEvent(getActivity(), "10100");
		
		mLayoutPrompt = getView().findViewById(R.id.layout_login_prompt);
		// An empty listener makes the overlay clickable, so taps on it are not passed to the list
		// underneath.
		mLayoutPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		if (CommonModule.isLogining()) {
			mLayoutPrompt.setVisibility(View.INVISIBLE);
		}
		else
		{
			mLayoutPrompt.setVisibility(View.VISIBLE);
		}
		mLayoutPrompt.findViewById(R.id.prompt_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLayoutPrompt.setVisibility(View.INVISIBLE);
			}
		});
		mLayoutPrompt.findViewById(R.id.prompt_login).setOnClickListener(clickLoginPrompt);

	}


	@Override
	public void onResume() {
		super.onResume();
		// check the visibility of login prompt
		int len = mCursorList.getCount();
		if (len == 0)
		{
			mLayoutPrompt.setVisibility(View.INVISIBLE);
		}
		else if (CommonModule.isLogining()) {
			mLayoutPrompt.setVisibility(View.INVISIBLE);
		}
		else
		{
			mLayoutPrompt.setVisibility(View.VISIBLE);
		}

		String stationId = MusicUtils.getInstance().getMusicStatioinId();
		if(stationId != null && stationId.length() > 0)
		{
			MyStationCursorAdapter adapter = (MyStationCursorAdapter) getListAdapter();
			Cursor cursor = adapter.getCursor();
			int pos = 0;
			// Counts rows until the StaID matches. For rows with StaIDs A, B and C and playing
			// station C, pos ends at 2.
			if (cursor.moveToFirst()) {
				do{
					if (stationId.equals(cursor.getString(3))){
						break;
					}
					++pos;
				} while(cursor.moveToNext());
			}

			final int position = pos;
			// Posted so the selection is applied after the list has laid out its rows.
			getListView().post(new Runnable() {

				@Override
				public void run() {
					getListView().setSelection(position);
				}});
		}

	}	

}
