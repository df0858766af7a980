/*
 * Lists radio stations for the phone tabs and starts playback when one is picked. A pick by
 * all-stations or my-stations row id reads that row's StaID and StaName, broadcasts a MUSIC_PLAY
 * intent carrying both, then opens MusicPlayActivity with a slide animation.
 * setListFromAllStations owns a single cursor: it closes the previous one before each new query,
 * and closeAllStationsCursor releases it. Each row is bound by MyStationCursorAdapter, which loads
 * the icon through CustomDownloadImage, marks the station now playing and wires a detail button to
 * the station editor.
 */
package fm.yun.radio.phone.tabitem;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicPlayServiceBase;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.RadioDataBase;
import fm.yun.radio.common.activity.BaseListCommonFragment;
import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.phone.MainActivityPhone;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.RoundImageView;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;
import fm.yun.radio.phone.modifysta.StationModifyActivity;

public abstract class BaseListPhoneFragment extends BaseListCommonFragment {
	/**
	 * Stays open while its adapter shows it, until the next setListFromAllStations or
	 * closeAllStationsCursor.
	 */
	private Cursor mAllStationsCursor;	

		
	/**
	 * Casts f's activity to MainActivityPhone, so f must be attached to that activity.
	 */
	public void goToPlayingActivity(final Fragment f) {
		((MainActivityPhone)f.getActivity()).onClickPlaying(null);
    }
	
	public void goToPlayingActivity(String sta_id, String sta_name) {
		final Activity activity = getActivity();
		
		// Both extras go out in the broadcast, but the activity start below carries only the name.
		Intent i = new Intent(MusicPlayServiceBase.MUSIC_PLAY); 
		i.putExtra(CommonModule.IntentExtra.STATION_ID, sta_id);
		i.putExtra(CommonModule.IntentExtra.STATION_NAME, sta_name);
		activity.sendBroadcast(i);
		
		Intent i2 = new Intent(activity, MusicPlayActivity.class);
		i2.putExtra(CommonModule.IntentExtra.STATION_NAME, sta_name);
		activity.startActivity(i2);
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public void setListFromAllStations(ListFragment f, String where) {
		// Closing the old cursor before the query replaces it keeps repeated calls from leaving
		// cursors open.
		if(mAllStationsCursor != null && !mAllStationsCursor.isClosed()) {
			mAllStationsCursor.close();
		}
		
		// This projection fixes the indexes bindView reads: 0 _id, 1 StaName, 2 Icon, 3 StaID.
		// With only four columns, the adapter's branch that needs five or more is skipped for this
		// list.
		mAllStationsCursor = f.getActivity().getContentResolver().query(RadioDataBase.AllStationColumns.CONTENT_URI, 
				new String[] {"_id", "StaName", "Icon", "StaID"}, where, null, null);
		
		MyStationCursorAdapter myCursorAdapter;
		myCursorAdapter = new MyStationCursorAdapter(f.getActivity(), R.layout.public_station_list_item, mAllStationsCursor);

		f.setListAdapter(myCursorAdapter);
	}
	
	/**
	 * The adapter's cursor is not stored in mAllStationsCursor, so closeAllStationsCursor does not
	 * close it.
	 */
	public void setListFromAllStations(ListFragment f, ResourceCursorAdapter adapter) {
		f.setListAdapter(adapter);
	}
	
	public void closeAllStationsCursor() {
		if (mAllStationsCursor != null) {
			mAllStationsCursor.close();
			mAllStationsCursor = null;
		}
	}
	
	public void selectStationFromAll(Fragment f, long id) {
		// The row id is appended to the table URI, so id 7 selects the single row CONTENT_URI/7.
		Uri uri = ContentUris.withAppendedId(RadioDataBase.AllStationColumns.CONTENT_URI, id);
		Cursor cursor = f.getActivity().getContentResolver().query(uri, new String[]{"StaID", "StaName"}, null, null, null);
		// The row must exist, because the result of moveToFirst is not checked before the reads.
		cursor.moveToFirst();
		String sta_id = cursor.getString(0);
		String sta_name = cursor.getString(1);
		cursor.close();
		
		goToPlayingActivity(sta_id, sta_name);
	}
	
	/**
	 * Returns StaID at index 0 and StaName at index 1 for a row of the my-stations table.
	 */
	protected String[] getMyRadioIdAndNameFromCursorId(long id) {
		Uri uri = ContentUris.withAppendedId(RadioDataBase.MyStationColumns.CONTENT_URI, id);
		Activity activity = getActivity();
		Cursor cursor = activity.getContentResolver().query(uri, new String[]{"StaID", "StaName"}, null, null, null);
		cursor.moveToFirst();
		String[] ret = new String[] {cursor.getString(0), cursor.getString(1)};
		cursor.close();
		
		return ret;
	}

	public void selectStationFromMy(long id) {
		String[] ret = getMyRadioIdAndNameFromCursorId(id);
		String sta_id = ret[0];
		String sta_name = ret[1];
		
		goToPlayingActivity(sta_id, sta_name);
	}
	
	protected class CustomDownloadImage extends ImageManager {
		/**
		 * Cursor position of the row that requested the image.
		 */
		int mPos;
		
		public CustomDownloadImage(String url, int position) {
			// Small station images are the default directory; the second constructor takes any
			// directory.
			super(getActivity(), url, ImageDir.StationSmall);
			mPos = position;
		}
		
		public CustomDownloadImage(String url, int position, ImageDir dir) {
			super(getActivity(), url, dir);
			mPos = position;
		}

		// Refresh the list only when the downloaded image's row is on screen
		@Override protected void onResult(Drawable result) {
			if(result != null && isResumed()) {
				int first = getListView().getFirstVisiblePosition();
				int last = getListView().getLastVisiblePosition();
				// List positions count the header rows (the public tab's banner and bar); mPos does not.
				int pos = mPos + getListView().getHeaderViewsCount();
				if(first <= pos && pos <= last)
					((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	public class MyStationCursorAdapter extends ResourceCursorAdapter {
		/**
		 * Holds the last bound row whose station matched the playing one, and is not cleared when
		 * later rows show other stations.
		 */
		public View mView = null;

		public MyStationCursorAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			RoundImageView imageView = (RoundImageView) view.findViewById(R.id.image_song);
			String icon = cursor.getString(2);
			String sta_id = cursor.getString(3);
			
			try {
				// If creating the loader or getting its drawable throws, the row falls back to
				// def_sta_ico.
				CustomDownloadImage customDownloadImage = new CustomDownloadImage(icon, cursor.getPosition());
				imageView.setRoundImageDrawable(customDownloadImage.getDrawable());			
			} catch (Exception e) {
				System.gc();
				imageView.setRoundImageResource(R.drawable.def_sta_ico);
			}			
			
			ImageView imagePlaying = (ImageView) view.findViewById(R.id.image_playing);
			MusicUtils utils = MusicUtils.getInstance();
			// Only the row whose StaID equals the player's current station id shows the marker;
			// INVISIBLE keeps its space in the layout.
			if (sta_id.equals(utils.getMusicStatioinId())) {
				imagePlaying.setVisibility(View.VISIBLE);
				mView = view;
			} else {
				imagePlaying.setVisibility(View.INVISIBLE);
			}

			TextView textView = (TextView) view.findViewById(R.id.radio_station_name);
			String name = cursor.getString(1) + " 电台";
			textView.setText(name);
			
			View button = (view.findViewById(R.id.imageButtonDetail));
			TextView msg = (TextView)(view.findViewById(R.id.radio_station_msg));
			
			// Rows with StaID "-1" hide the detail button and clear the message.
			if(cursor.getString(3).equals("-1")) {
				button.setVisibility(View.INVISIBLE);
				msg.setText("");
			} else {
				// Column 4 holds the message text, and a nonzero column 5 hides the button. With
				// exactly five columns, getInt(5) throws and is caught, so the button keeps
				// whatever visibility the recycled view had.
				if(cursor.getColumnCount() >= 5) {
					msg.setText(cursor.getString(4));
					try {
						if(cursor.getInt(5) != 0) {
							button.setVisibility(View.INVISIBLE);
						} else {
							button.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
					}
				}
			}
			if(button != null) {
				// The row id is copied now because the cursor moves on after binding.
				final long rowId = cursor.getLong(0);
				
				button.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// The my-stations content for rowId is loaded into create-station params
						// and passed to StationModifyActivity.
						CraeteRadioStationTask.CreateStationParams params = CommonModule.getMyStationContentToId(getActivity(), rowId);
						Intent intent = new Intent(getActivity(), StationModifyActivity.class);
						intent.putExtra(CommonModule.IntentExtra.CREATE_STATION_PARAMS, params);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.push_stay);
					}
				});
			}
		}
	}
}
