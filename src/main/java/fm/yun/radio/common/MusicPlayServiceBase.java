package fm.yun.radio.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.CraeteRadioStationTask.CreateStationParams;
import fm.yun.radio.common.nettask.GetStationTracks;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.common.nettask.UploadUserAction;
import fm.yun.radio.phone.DownloadSong;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * 播放服务: plays a station's tracks one after another. The screens drive it with the broadcasts
 * named below and follow it through MusicPlayActivity's state, visbin and image broadcasts.
 * It is bound only (MainActivityPhone), so it ends with its last client.
 */
public class MusicPlayServiceBase extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayState {
		NONE, CREATE_STATION, UPDATE_TRACKS, PREPAREING, PLAYING, PAUSE
	}

	/**
	 * Action names, namespaced by setPackage; not final, so callers read the current value.
	 */
	public static String MUSIC_PLAY;
	public static String MUSIC_CREATE;
	public static String MUSIC_PAUSE;
	public static String MUSIC_RESTORE;
	public static String MUSIC_NEXT;
	public static String MUSIC_GOOD;
	public static String MUSIC_DELGOOD;
	public static String MUSIC_BAD;
	public static String MSG_HIT_MUSIC;
	public static String MSG_CLEAR_STATION;
	public static String MSG_CREATE_STATION_RESULT;
	/** Boolean extra of MSG_CREATE_STATION_RESULT: true when the station was created. */
	public static final String MSG_PARAMS_RESULT = "result";

	/** The server's recommend_option for the playing list; 0 disables the singer toggle. */
	public static int sCommendResult = 0;
	/** The norecommend value of the playing list (1 = singer only). */
	public static int sNoCommendParam = 0;

	private static Class<?> sNotifyClass;
	private static int sNotifyId = 1;
	// MusicPlayActivity.BROADCAST_DOWNLOAD_IMAGE, which is package-private there
	private static final String BROADCAST_DOWNLOAD_IMAGE = "MusicPlayActivity.BroadcastDownloadImage";
	private static final int MAX_ERRORS = 5;

	static {
		setPackage("fm.yun.radio.service");
	}

	public static void setPackage(String pkg) {
		MUSIC_PLAY = pkg + ".MUSIC_PLAY";
		MUSIC_CREATE = pkg + ".MUSIC_CREATE";
		MUSIC_PAUSE = pkg + ".MUSIC_PAUSE";
		MUSIC_RESTORE = pkg + ".MUSIC_RESTORE";
		MUSIC_NEXT = pkg + ".MUSIC_NEXT";
		MUSIC_GOOD = pkg + ".MUSIC_GOOD";
		MUSIC_DELGOOD = pkg + ".MUSIC_DELGOOD";
		MUSIC_BAD = pkg + ".MUSIC_BAD";
		MSG_HIT_MUSIC = pkg + ".MSG_HIT_MUSIC";
		MSG_CLEAR_STATION = pkg + ".MSG_CLEAR_STATION";
		MSG_CREATE_STATION_RESULT = pkg + ".MSG_CREATE_STATION_RESULT";
	}

	/**
	 * The activity the playing notification opens, and the notification's id.
	 */
	public static void setNotifyInfo(Class<?> cls, int id) {
		sNotifyClass = cls;
		sNotifyId = id;
	}

	public class MusicPlayBinder extends Binder {
		public MusicPlayServiceBase getService() {
			return MusicPlayServiceBase.this;
		}
	}

	private final IBinder mBinder = new MusicPlayBinder();
	private MediaPlayer mPlayer;
	private boolean mPrepared;
	private int mErrors;
	private PlayState mState = PlayState.NONE;
	private PlayState mStateBeforeCreate = PlayState.NONE;
	private StationInfo mStation;
	// mStation's own track list, which StationInfo keeps but does not size
	private List<Track> mTracks;
	private Track mPlaying;
	// the station asked for; differs from mStation's while its tracks load
	private String mStationId = "";
	private String mStationName = "";
	// kept while a list loads, to go back to if it fails
	private boolean mResume;
	private int mNoCommendBefore;
	private TracksTask mTracksTask;
	private TracksTask mRefillTask;
	private CreateTask mCreateTask;
	private ComponentName mMediaButton;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MUSIC_PLAY)) {
				// a station chosen while one is being created is played instead of it
				if (mCreateTask != null) {
					mCreateTask.mAutoPlay = false;
				}
				play(intent.getStringExtra(CommonModule.IntentExtra.STATION_ID),
						intent.getStringExtra(CommonModule.IntentExtra.STATION_NAME));
			} else if (action.equals(MUSIC_CREATE)) {
				CreateStationParams params = intent.getParcelableExtra(
						CommonModule.IntentExtra.CREATE_STATION_PARAMS);
				mCreateTask = new CreateTask(params);
				mCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (action.equals(MUSIC_PAUSE)) {
				if (mState == PlayState.PLAYING) {
					mPlayer.pause();
					setState(PlayState.PAUSE);
				}
			} else if (action.equals(MUSIC_RESTORE)) {
				if (mState == PlayState.PAUSE) {
					mPlayer.start();
					setState(PlayState.PLAYING);
				}
			} else if (action.equals(MUSIC_NEXT)) {
				next(CommonModule.Action.MUSIC_JUMP);
			} else if (action.equals(MUSIC_BAD)) {
				next(CommonModule.Action.MUSIC_BAD);
			} else if (action.equals(MUSIC_GOOD) || action.equals(MUSIC_DELGOOD)) {
				like(action.equals(MUSIC_GOOD));
			} else if (action.equals(MSG_HIT_MUSIC)) {
				if (mStationId.length() > 0) {
					fetch(mStationId, mStationName,
							intent.getIntExtra(CommonModule.IntentExtra.STATION_HIT_MUSIC, 0));
				} else {
					sendState();
				}
			} else if (action.equals(MSG_CLEAR_STATION)) {
				clear();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MediaPlayer();
		mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);

		IntentFilter filter = new IntentFilter();
		String[] actions = { MUSIC_PLAY, MUSIC_CREATE, MUSIC_PAUSE, MUSIC_RESTORE, MUSIC_NEXT,
				MUSIC_GOOD, MUSIC_DELGOOD, MUSIC_BAD, MSG_HIT_MUSIC, MSG_CLEAR_STATION };
		for (String action : actions) {
			filter.addAction(action);
		}
		registerReceiver(mReceiver, filter);

		// headset buttons go to MediaButtonIntentReceiver, which sends the actions above
		mMediaButton = new ComponentName(this, MediaButtonIntentReceiver.class);
		((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(mMediaButton);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		abandonTracks();
		if (mCreateTask != null) {
			mCreateTask.cancel(true);
		}
		unregisterReceiver(mReceiver);
		((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(mMediaButton);
		mPlayer.release();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(sNotifyId);
		upload();
		super.onDestroy();
	}

	private void play(String id, String name) {
		// the station already on keeps playing
		if (id.equals(mStationId) && mState != PlayState.NONE && mState != PlayState.CREATE_STATION) {
			return;
		}
		upload();
		fetch(id, name, 0);
	}

	/**
	 * Loads a new track list for the station. The current track is paused meanwhile, to go on if
	 * the list cannot be had.
	 */
	private void fetch(String id, String name, int nocommend) {
		abandonTracks();
		if (mState != PlayState.UPDATE_TRACKS) {
			mResume = mPrepared && mPlayer.isPlaying();
			mNoCommendBefore = sNoCommendParam;
		}
		if (mPrepared) {
			mPlayer.pause();
		} else {
			mPlayer.reset();
		}
		sNoCommendParam = nocommend;
		mStationId = id;
		mStationName = name;
		setState(PlayState.UPDATE_TRACKS);
		mTracksTask = new TracksTask(id, name, nocommend);
		mTracksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void abandonTracks() {
		if (mTracksTask != null) {
			mTracksTask.cancel(true);
			mTracksTask = null;
		}
		if (mRefillTask != null) {
			mRefillTask.cancel(true);
			mRefillTask = null;
		}
	}

	/**
	 * Records the action on the current track and goes on to the next one.
	 */
	private void next(int action) {
		if (mStation == null || mState == PlayState.UPDATE_TRACKS) {
			sendState();
			return;
		}
		Track t = mStation.getTrack();
		CommonModule.InsertUserAction(this, action, t.mId, mStation.getId());
		if (action != CommonModule.Action.MUSIC_JUMP) {
			upload();
		}
		mStation.moveToNext();
		playCurrent();
	}

	private void playCurrent() {
		mPlayer.reset();
		mPrepared = false;
		mStation.setVisbin(null);
		if (mStation.getPlayingPos() >= mTracks.size()) {
			// nothing left to play: wait for more tracks
			mPlaying = null;
			refill();
			setState(PlayState.UPDATE_TRACKS);
			return;
		}
		if (mStation.isAllPlayFinish()) {
			refill();
		}
		Track t = mStation.getTrack();
		mPlaying = t;
		setState(PlayState.PREPAREING);
		for (String url : mStation.getNeedCach()) {
			ImageManager image = new ImageManager(getApplicationContext(), url, ImageManager.ImageDir.StationBig);
			if (url.length() > 0 && image.isDownloaded() == null) {
				image.getDrawable(BROADCAST_DOWNLOAD_IMAGE);
			}
		}
		if (t.mVisbinUrl.length() > 0) {
			new VisbinTask(t).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		try {
			// a liked song cached by DownloadSong plays from its file
			String path = DownloadSong.getInstance(getApplicationContext()).getCachePath(
					t.mMp3url, DownloadSong.SongContentType.Song);
			mPlayer.setDataSource(path != null ? path : t.mMp3url);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void refill() {
		if (mRefillTask == null) {
			mRefillTask = new TracksTask(mStation.getId(), mStation.getName(), sNoCommendParam);
			mRefillTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void like(boolean good) {
		if (mState == PlayState.PLAYING || mState == PlayState.PAUSE) {
			Track t = mStation.getTrack();
			String sid = mStation.getId();
			t.mIsLike = good;
			CommonModule.InsertUserAction(this, good ? CommonModule.Action.MUSIC_GOOD
					: CommonModule.Action.MUSIC_DELGOOD, t.mId, sid);
			upload();
			// the last un-liked track shows as un-liked even if a later list says liked
			String[] last = UserInfo.getLastlike(this);
			if (!good) {
				UserInfo.setLastLike(this, sid, t.mId);
			} else if (last != null && last.length > 1 && last[0].equals(sid) && last[1].equals(t.mId)) {
				UserInfo.delLastlike(this);
			}
		}
		sendState();
	}

	private void clear() {
		abandonTracks();
		mPlayer.reset();
		mPrepared = false;
		mStation = null;
		mTracks = null;
		mPlaying = null;
		mStationId = "";
		mStationName = "";
		setState(PlayState.NONE);
	}

	private void upload() {
		if (CommonModule.isNetworkAvailable(this)) {
			new UploadUserAction(getApplicationContext()).execute();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mErrors = 0;
		mp.start();
		setState(PlayState.PLAYING);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		next(CommonModule.Action.MUSIC_FINISH);
	}

	/**
	 * Skips a track that cannot be played; after MAX_ERRORS in a row the station is given up.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mPrepared = false;
		if (mStation == null || mState == PlayState.UPDATE_TRACKS) {
			return true;
		}
		if (++mErrors >= MAX_ERRORS) {
			mErrors = 0;
			CommonModule.showToastLong(this, R.string.service_broken);
			clear();
		} else {
			mStation.moveToNext();
			playCurrent();
		}
		return true;
	}

	public void setState(PlayState state) {
		if (state == PlayState.CREATE_STATION && mState != PlayState.CREATE_STATION) {
			mStateBeforeCreate = mState;
		}
		mState = state;
		updateNotification();
		sendState();
	}

	private void sendState() {
		sendBroadcast(new Intent(MusicPlayActivity.MSG_UPDATE_PLAYING_STATE));
	}

	/**
	 * Shown while a station is on; a tap brings sNotifyClass back with the station's id and name.
	 */
	private void updateNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mState == PlayState.NONE || sNotifyClass == null) {
			manager.cancel(sNotifyId);
			return;
		}
		Intent intent = new Intent(this, sNotifyClass);
		intent.putExtra(CommonModule.IntentExtra.STATION_ID, mStationId);
		intent.putExtra(CommonModule.IntentExtra.STATION_NAME, mStationName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Track t = getMusicInfo();
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_action_bar)
				.setContentTitle(String.format(getString(R.string.play_title), mStationName))
				.setContentText(t.mArtist.length() > 0 ? t.mTitle + " - " + t.mArtist : t.mTitle)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		manager.notify(sNotifyId, notification);
	}

	public PlayState getPlayState() {
		return mState;
	}

	public int getPlayingDuration() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	public int gePlayingCurrent() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	public Track getMusicInfo() {
		return mStation == null ? new Track() : mStation.getTrack();
	}

	public StationInfo.TrackPart getTrackPart(int i) {
		return mStation == null ? null : mStation.getTrackPart(i);
	}

	public boolean isLeftBound() {
		return mStation == null ? true : mStation.isLeftBound();
	}

	public boolean isRightBound() {
		return mStation == null ? true : mStation.isRightBound();
	}

	/**
	 * The last known fix as (longitude, latitude), or ("", "") without one. Read off the main
	 * thread too (GetStationTracks).
	 */
	public Pair<String, String> getLocation() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			Location l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l == null) {
				l = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (l != null) {
				return new Pair<String, String>(String.valueOf(l.getLongitude()), String.valueOf(l.getLatitude()));
			}
		} catch (Exception e) {
			// no location permission or provider
		}
		return new Pair<String, String>("", "");
	}

	public Track[] getStationItemDisplay() {
		return mStation == null ? null : mStation.getStationItemDisplay();
	}

	public byte[] getRadioVisbin() {
		return mStation == null ? null : mStation.getVisbin();
	}

	public String getMusicStationName() {
		return mStationName;
	}

	public String getMusicStatioinId() {
		return mStationId;
	}

	/**
	 * Loads a track list: the station's new list (mTracksTask) or more tracks for the playing one
	 * (mRefillTask). A task that is neither any more is dropped.
	 */
	private class TracksTask extends GetStationTracks {
		TracksTask(String id, String name, int nocommend) {
			super(MusicPlayServiceBase.this, id, name, nocommend);
		}

		@Override
		protected void onPostExecute(Void result) {
			boolean ok = connectServiceSuccess() && !mInfo.hasNoTraack();
			if (this == mRefillTask) {
				mRefillTask = null;
				if (ok) {
					mStation.addTrackList(mInfo);
				}
				if (mStation.getPlayingPos() >= mTracks.size()) {
					if (ok) {
						playCurrent();
					} else {
						showError();
						clear();
					}
				}
			} else if (this == mTracksTask) {
				mTracksTask = null;
				if (ok) {
					mStation = mInfo;
					mTracks = mList;
					sCommendResult = mCommendResult;
					sNoCommendParam = mNoCommendParam;
					UserInfo.setLastPlaySta(mContext, mId, mName);
					playCurrent();
				} else {
					showError();
					sNoCommendParam = mNoCommendBefore;
					if (mStation == null) {
						clear();
					} else {
						// back to the station that was on
						mStationId = mStation.getId();
						mStationName = mStation.getName();
						if (mPrepared) {
							if (mResume) {
								mPlayer.start();
							}
							setState(mResume ? PlayState.PLAYING : PlayState.PAUSE);
						} else {
							playCurrent();
						}
					}
				}
			}
		}

		private void showError() {
			if (!connectServiceSuccess()) {
				showErrorMsg();
			} else {
				CommonModule.showToastLong(mContext, R.string.network_result_error);
			}
		}
	}

	/**
	 * Creates a station, stores it in my stations and plays it, then answers
	 * MSG_CREATE_STATION_RESULT once, created or not: the screens wait for it.
	 */
	private class CreateTask extends CraeteRadioStationTask {
		boolean mAutoPlay = true;

		CreateTask(CreateStationParams params) {
			super(MusicPlayServiceBase.this, params);
		}

		@Override
		protected void onPostExecute(Void v) {
			if (mCreateTask == this) {
				mCreateTask = null;
			}
			boolean result = connectServiceSuccess() && mResult.mStatus == 0 && mResult.mStationId.length() > 0;
			if (result) {
				CommonModule.insertMyStation(MusicPlayServiceBase.this, mResult);
				if (mAutoPlay) {
					play(mResult.mStationId, mResult.mAlias);
				}
				CommonModule.showToastLong(mContext, R.string.station_is_created);
			} else if (!connectServiceSuccess()) {
				showErrorMsg();
			} else {
				CommonModule.showToastLong(mContext, R.string.network_result_error);
			}
			if (mState == PlayState.CREATE_STATION) {
				setState(mStateBeforeCreate);
			}
			Intent intent = new Intent(MSG_CREATE_STATION_RESULT);
			intent.putExtra(MSG_PARAMS_RESULT, result);
			sendBroadcast(intent);
		}
	}

	/**
	 * Reads the track's visbin (spectrum) file, from DownloadSong's cache when it is there.
	 */
	private class VisbinTask extends AsyncTask<Void, Void, byte[]> {
		private Track mTrack;

		VisbinTask(Track t) {
			mTrack = t;
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			try {
				String path = DownloadSong.getInstance(getApplicationContext()).getCachePath(
						mTrack.mVisbinUrl, DownloadSong.SongContentType.Visbin);
				InputStream in = path != null ? new FileInputStream(path) : new URL(mTrack.mVisbinUrl).openStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] data = new byte[4096];
				int count;
				while ((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}
				in.close();
				return out.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(byte[] result) {
			if (result != null && mTrack == mPlaying) {
				mStation.setVisbin(result);
				sendBroadcast(new Intent(MusicPlayActivity.MSG_INFO_IMG_VISBIN));
			}
		}
	}
}
