/*
 * Full-screen now-playing screen that mirrors a separately running music play service and sends
 * user commands back to it as broadcasts. State comes in two ways: MusicInfoReceiver broadcasts,
 * and a 50 ms self-reposting handler tick. Both read the shared MusicUtils singleton and push
 * track text, cover, history strip, progress and visualisation into the views. Play, like,
 * dislike, next, the hit-music toggle and station creation are gated by mIsPrepare, which
 * preparePlayBegin sets while a track loads and preparePlayEnd clears once the state turns to
 * PLAYING or PAUSE. The receiver is registered first in onCreate and unregistered in onDestroy,
 * which also drops every pending tick.
 */
package fm.yun.radio.phone.activity.playing;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicPlayServiceBase;
import fm.yun.radio.common.MusicPlayServiceBase.PlayState;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.RadioDataBase.MyStationColumns;
import fm.yun.radio.common.Track;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.CraeteRadioStationTask.CreateStationParams;
import fm.yun.radio.common.nettask.CraeteRadioStationTask.CreateStationParams.CREATE_TYPE;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.common.nettask.ImageManager.ImageDir;
import fm.yun.radio.common.nettask.ImageManager.ImageScale;
import fm.yun.radio.phone.MainActivityPhone;
import fm.yun.radio.phone.QQZoneShareActivity;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.ShareActivity;
import fm.yun.radio.phone.ShareWeixinActivity;
import fm.yun.radio.phone.VisbinView;
import fm.yun.radio.phone.WeiboActivity;
import fm.yun.radio.phone.activity.StationCreateActivity;
import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.modifysta.StationModifyActivity;

import java.lang.ref.WeakReference;

/**
 * View fields are looked up in onCreate and initControls after the two early finish checks, so
 * they stay null when onCreate returns early.
 */
public class MusicPlayActivity extends FragmentActivity {
	
    public static final String TAG = "MusicPlayActivity";
    
	/**
	 * Share-menu item ids, added in onCreateContextMenu and matched by value in
	 * onContextItemSelected.
	 */
	protected static final int CONTEXT_MENU_SHARE_WEIXIN = 3;
	
	
	protected static final int CONTEXT_MENU_SHARE_QQZONE = 4;
	
	protected static final int CONTEXT_MENU_SHARE_EMAIL = 1;
	
	protected static final int CONTEXT_MENU_SHARE_WEIBO = 2;
	
	/**
	 * Action string handed to ImageManager.getDrawable. When this action arrives, the receiver
	 * rebuilds the cover and the history strip from MusicUtils.
	 */
	static final String 
	BROADCAST_DOWNLOAD_IMAGE = "MusicPlayActivity.BroadcastDownloadImage";

	public static final String RESULT_PARAM = "PlayMusicActivity.RESULT_PARAM";

	/**
	 * Options-menu item that broadcasts the close actions for the main screen and for this screen.
	 */
	public static final int MENU_CLOSE = 1;

	private ImageSwitcher mImageSwitcher;
	private ToggleButton mBtnPlay;
	private ToggleButton mBtnGood;
	private ImageButton mBtnBad;
	private ImageButton mBtnNext;
    private TextView mTextCurrentPos;
	private TextView mTextDuration;
	/**
	 * Playback position bar on a 0..1000 scale, set in initControls and filled on each tick as
	 * current * 1000 / duration.
	 */
	private ProgressBar mProgressPlaying;
    
    private ImageView mBtnCreateStation;
	/**
	 * Spinner over the cover, shown by preparePlayBegin and hidden again by updateStateInfo on
	 * PLAYING or PAUSE.
	 */
	private ProgressBar mProgressBar;
	private TextView mTextArtist;
	/**
	 * Toggle whose checked state is sent as the hit-music extra (1 or 0). updateStateInfo enables
	 * it and syncs it from the service's static fields.
	 */
	ToggleButton mButtonSinger; 
	
	/**
	 * Pager holding the track description tabs. pushAnimation switches its visibility, and that
	 * visibility decides what Back does.
	 */
	private ViewPager mWebDesc;
	private TextView mTextTitle;
	private TextView mTextTopTitle;
	private TextView mTextAlbum;
	/**
	 * Draws the visbin bytes from MusicUtils. It gets new data on PLAYING and PAUSE, null while
	 * preparing, and the current position on every tick.
	 */
	private VisbinView mSongVisContainer;
	ImageView mBtnTransimt;
	boolean mJumpToMyRadio;
	
	public static final String BROADCAST_CLOSE = "close";
	
	/**
	 * Helper built with this activity, initialised in onCreate and driven by the button_yidong
	 * click and its two context menu items.
	 */
	Yidong mYidong = new Yidong(this);
	
	/**
	 * Track shown on screen. setMusicInfoBase replaces it with the MusicUtils track on each state
	 * update, and getTrackInfo returns it.
	 */
	Track mTrack = new Track();
    
	public static final String MSG_MUSIC_PLAY_ESC = 
			"fm.yun.radio.playactivity.esc";//收到这个消息时关闭本界面
    
    /**
     * True between preparePlayBegin and preparePlayEnd. While it is set, play, like, dislike,
     * next, hit-music and create clicks send nothing, and the tick leaves the progress views at
     * zero.
     */
    protected boolean mIsPrepare;
	
	   /**
	    * 播放信息广播接收
	    */
	   private MusicInfoReceiver mReceiverInfo;
       
        
	    /**
	     * Makes the receiver call updateStateInfo() without rebuilding the description tabs.
	     */
	    public static final String MSG_UPDATE_PLAYING_STATE = 
	            "fm.yun.radio.playactivity.playing_state";
	
	  
	        public static final String MSG_INFO_IMG_VISBIN = 
	                "fm.yun.radio.playactivity.img_visbin";//更新Visbin
	        
        
        /**
         * Registered in registerReceiver for exactly the four actions tested here. It runs on the
         * main thread, so it touches views directly.
         */
        class MusicInfoReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	// Broadcasts that arrive after finish() has been called are dropped, because the
        	// receiver stays registered until onDestroy.
        	if (isFinishing())
    			return;
            if (action.equals(MSG_INFO_IMG_VISBIN))
            {
            	setMusicInfoVisbin(MusicUtils.getInstance().getRadioVisbin());
            }
            else if (action.equals(MSG_MUSIC_PLAY_ESC)) {
            	finish();
            }
            else if (action.equals(MSG_UPDATE_PLAYING_STATE))
            {
                updateStateInfo();
            }
            else if (action.equals(BROADCAST_DOWNLOAD_IMAGE)) {
            	Log.d("", "dowddd receive");
            	// Each broadcast of this action removes and recreates every history thumbnail as
            	// well as the big cover.
            	setMusicInfoImage(MusicUtils.getInstance().getMusicInfo());
            }
            
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "10106");
	    // Hardware volume keys adjust the music stream while this screen is in front, which
	    // matches the stream the seekbar below controls.
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Registered before the early finish checks, so onDestroy, which unregisters
		// unconditionally, always has a receiver to remove.
		registerReceiver();
		
		this.setContentView(R.layout.music_play_activity);
		
		mBtnTransimt = (ImageView)findViewById(R.id.button_transmit);
		mBtnCreateStation = (ImageView)findViewById(R.id.button_create_station);
		// showContextMenu on these views reaches onCreateContextMenu, which picks the menu by
		// comparing against these same fields.
		registerForContextMenu(mBtnTransimt);
		registerForContextMenu(mBtnCreateStation);
      
		// With no play state or no running service there is nothing to show, so the screen closes
		// before any views are wired and the tick is never started.
		if (MusicUtils.getInstance().getPlayState() == PlayState.NONE)
		{
			finish();
			return;
		}
		if (!MusicUtils.getInstance().isServiceLunch()) {
			finish();
			return;
		}
        
		// initControls ends with updateStateInfo(true), so the views are filled from MusicUtils
		// before the first tick.
		initControls();
		mYidong.initYidong();
        // Starts the tick. handleCallback re-posts the same message every 50 ms until onDestroy
        // removes it.
        mHandlerUpdateVisbin.sendEmptyMessageDelayed(HANDLE_UPDATE_PROGRESS, 50);//启动延迟
        Intent intent = getIntent();
        // A station id passed in as a share extra opens station creation for that station at once,
        // with an empty name and image, and unchecks the hit-music toggle.
        String sid = intent.getStringExtra(CommonModule.IntentExtra.SHARE_STATION_ID);
        if (sid != null) {
        	createStation(sid, "", CREATE_TYPE.station, "");
    		mButtonSinger.setChecked(false);
        }
        
        volumeSeekbar = (SeekBar)findViewById(R.id.seekbarSound);
		
		// Any failure here is printed and otherwise ignored, which leaves the seekbar without a
		// listener.
		try {
			mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);   
			// The bar range equals the stream's step range, so bar positions map one to one onto
			// volume steps. For example, a max of 15 gives positions 0..15.
			volumeSeekbar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));   
			volumeSeekbar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			
			volumeSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// 音量键已经改过音量，这次变化不再写回
					if (isVolumeKeyPress) {
						isVolumeKeyPress = false;
						return;
					}
					// Flag 0 changes the volume without showing the system volume panel or playing
					// a sound.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Looks up and wires the views, sizes the song info area and the history strip once layout is
	 * known, then fills everything from the current play state.
	 */
	private void initControls() {
		
		mButtonSinger = (ToggleButton)findViewById(R.id.button_switch);
		mTextTopTitle = (TextView)findViewById(R.id.text_top_title);
		mTextTopTitle.setSelected(true);
		mImageSwitcher = (ImageSwitcher)findViewById(R.id.image_switcher);
		mImageSwitcher.setFactory(mViewFactory);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_img);
		mTextTitle = (TextView)findViewById(R.id.text_title);
		mTextArtist = (TextView)findViewById(R.id.text_artist);
		mTextAlbum = (TextView)findViewById(R.id.text_album);

		mBtnCreateStation = (ImageView)findViewById(R.id.button_create_station);
		mBtnGood = (ToggleButton)findViewById(R.id.button_good);
		mBtnBad = (ImageButton)findViewById(R.id.button_bad);
		mBtnPlay = (ToggleButton)findViewById(R.id.button_play);
		mBtnNext = (ImageButton)findViewById(R.id.button_next);
		mWebDesc = (ViewPager)findViewById(R.id.web_desc);
		// Built with the initial track. The updateStateInfo(true) call at the end of this method
		// replaces this adapter with one built on the MusicUtils track.
		mWebDesc.setAdapter(new TabAdapter(this, mWebDesc, mTrack));
		mTextCurrentPos = (TextView)findViewById(R.id.text_current_pos);
		mTextDuration = (TextView)findViewById(R.id.text_duration);
		mProgressPlaying = (ProgressBar)findViewById(R.id.progress_playing);
		// Progress is kept in thousandths of the track, so the bar's resolution does not depend on
		// track length.
		mProgressPlaying.setMax(1000);
		
		mButtonSinger.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle has already flipped when onClick runs; its new state is sent as 1 for
				// checked and 0 otherwise. While a track is preparing, nothing is sent.
				if (!mIsPrepare) {
					Intent intent = new Intent(MusicPlayServiceBase.MSG_HIT_MUSIC);
					if (mButtonSinger.isChecked()) {
						intent.putExtra(CommonModule.IntentExtra.STATION_HIT_MUSIC, 1);
					}
					else {
						intent.putExtra(CommonModule.IntentExtra.STATION_HIT_MUSIC, 0);
					}
					sendBroadcast(intent);
				}
			}
		});
		
		mLayoutLoginPrompt = findViewById(R.id.layout_login_prompt);
		mLayoutLoginPrompt.findViewById(R.id.prompt_close).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLayoutLoginPrompt.setVisibility(View.INVISIBLE);
			}
		});
		mLayoutLoginPrompt.findViewById(R.id.prompt_login).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MusicPlayActivity.this, UserLoginActivity.class);
				// Started for a result so that onActivityResult can hide the prompt when the login
				// screen returns with a logged-in user.
				startActivityForResult(i, LOGIN_RESULT);
			}
		});
		
		// The prompt is visible only while no user is logged in. onResume repeats this check.
		if (CommonModule.isLogining())
			mLayoutLoginPrompt.setVisibility(View.INVISIBLE);
		
		if (!CommonModule.isLogining())
			mLayoutLoginPrompt.setVisibility(View.VISIBLE);
				
		mSongVisContainer = (VisbinView)findViewById(R.id.song_vis_container);
		mSongVisContainer.setActivity(this);

		mLayoutSonginfo = (RelativeLayout)findViewById(R.id.layout_song_info);
		final ViewTreeObserver vto = mLayoutSonginfo.getViewTreeObserver();
		// Pre-draw runs after layout, when the content area has real sizes. mContainerContent is
		// assigned a few lines below, before any pre-draw can run. For example, a 720 x 1000
		// content area gives a 337 px image band and 663 px for song info.
		vto.addOnPreDrawListener(new OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				// 只调整一次：歌曲信息区高度 = 内容区高度 - 按 640x300 比例算出的底部高度
				if (!mRejustPic ) {
					mRejustPic = true;
					int heightCon = mContainerContent.getHeight();
					int widthCon = mContainerContent.getWidth();
					int heightImage = widthCon * 300 / 640;
					ViewGroup.LayoutParams lp = mLayoutSonginfo.getLayoutParams();
					lp.height = heightCon - heightImage;
					mLayoutSonginfo.setLayoutParams(lp);
				}
				// Returning true lets the current frame go on drawing.
				return true;
			}
		});
		mContainerAll = (FrameLayout)findViewById(R.id.container_all);
		mContainerContent = (LinearLayout)findViewById(R.id.container_content);
		// Keeps the drawing caches built for animation and scrolling instead of rebuilding them
		// each time.
		mContainerAll.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE | ViewGroup.PERSISTENT_SCROLLING_CACHE);
		mLayoutHistory = (LinearLayout)findViewById(R.id.layout_history_parent);
		mScrollHistory = (HorizontalScrollView)findViewById(R.id.horizontalScrollViewHistory);
		// Scrolls to the right end so the rightmost thumbnails are in view. The same scroll runs
		// again from setMusicInfoImage and after 300 ms, once the strip has been sized and filled.
		mScrollHistory.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		// Runs after the first layout, when the strip's width is known. The strip height is width
		// / 7, the scroll viewport is 5 heights wide, and each thumbnail is a quarter of that
		// viewport. For example, w = 700 gives h = 100, a 500 px viewport and 125 x 100
		// thumbnails.
		mLayoutHistory.post(new Runnable() {
			
			static final float scaleScroll = 5;
			static final float scale = scaleScroll + 2;
			@Override
			public void run() {
				int w = mLayoutHistory.getWidth();
				int h = (int)(w / scale);
				android.util.Log.d("ddd", "hui " + h + " " + w);
				ViewGroup.LayoutParams layoutParams = mLayoutHistory.getLayoutParams();
				layoutParams.height = h;
				mLayoutHistory.setLayoutParams(layoutParams);
				w = (int)(h * scaleScroll);
				layoutParams = mScrollHistory.getLayoutParams();
				layoutParams.width = w;
				mScrollHistory.setLayoutParams(layoutParams);
				mSmallImageHeight = h;
				mSmallImageWidth = w / 4;
				// Rebuilds the thumbnails here because the first pass, from updateStateInfo(true)
				// below, ran while mSmallImageWidth was still 0.
				setMusicInfoImage(MusicUtils.getInstance().getMusicInfo());
			}
		});
		
		mLayoutHistory.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mScrollHistory.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		}, 300);
		
		updateStateInfo(true);
		// One-shot handler. After 5 s it calls MainActivityPhone.setDisplayMyRadio unless this
		// screen is finishing, then clears its own queue.
		Handler hand = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isFinishing())
					MainActivityPhone.setDisplayMyRadio();
				removeCallbacksAndMessages(null);
			}
		};
		hand.sendEmptyMessageDelayed(0, 5000);
	}

	//用于管理布局 
    FrameLayout mContainerAll;
    private boolean mRejustPic = false;
    LinearLayout mLayoutHistory;
    HorizontalScrollView mScrollHistory;
    RelativeLayout mLayoutSonginfo;
    LinearLayout mContainerContent;
    private AudioManager mAudioManager;
    SeekBar volumeSeekbar;
    
    View mLayoutLoginPrompt;
	/**
	 * Thumbnail size for the history strip. It stays 0 until the posted sizing runnable in
	 * initControls runs.
	 */
	int mSmallImageWidth;
	int mSmallImageHeight;
	protected static final int LOGIN_RESULT = 221;
	
	
    /**
     * Cleared either by the seekbar listener when it sees the flag or by setVolumeSeekbar right
     * after setProgress.
     */
    boolean isVolumeKeyPress = false;
    
	/**
	 * Sets the flag before setProgress so the seekbar listener skips writing the volume back, and
	 * clears it after, for a clamped progress that did not change calls no listener. The key event
	 * itself still reaches super.onKeyDown, which changes the stream volume.
	 */
	private void setVolumeSeekbar(int  volume){
		// For example, at volume 7, VOLUME_UP sets the bar to 8 before the key itself is handled.
		// setProgress clamps to 0..max, so at either end the bar does not move.
		int currentSound= mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		isVolumeKeyPress = true;
		volumeSeekbar.setProgress(currentSound + volume);
		isVolumeKeyPress = false;
	}
	
	// 监听调节音量键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the two volume keys move the bar. Every key, these two included, still goes on to
		// super.onKeyDown.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP :
				setVolumeSeekbar(1);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN :
				setVolumeSeekbar(-1);
			default :
				break;
		}
		
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-checks login on every resume. This covers logins started from isLogin, which opens
		// the login screen without asking for a result.
		View view = findViewById(R.id.layout_login_prompt);
		if (CommonModule.isLogining())
			view.setVisibility(View.INVISIBLE);
		else
			view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Toggles the description pager with the same animation as onClickLrc.
	 */
	public void foldLrc() {
		pushAnimation();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login request is handled. The prompt is hidden on success and left as it is
		// otherwise.
		if (requestCode == LOGIN_RESULT) {
			if (CommonModule.isLogining()) {
				mLayoutLoginPrompt.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first folds an open description pager; only a hidden pager lets Back close the
		// screen.
		if (mWebDesc.getVisibility() == View.VISIBLE) {
			pushAnimation();
		}
		else {
			finish();
            // Called right after finish() so that the slide transition applies to this closing
            // screen.
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		// Removes the pending tick so handleCallback stops re-posting once the activity is gone.
		mHandlerUpdateVisbin.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	
	/**
	 * Checks run in order: station list full, a track still preparing, no network. Any one of them
	 * stops the creation, and createStationJumpToPlay repeats the first check.
	 */
	public void onClickCreateBySinger(View view) {
		if (CommonModule.isMyStationFillToast(this))
			return;
		if (mIsPrepare)
			return;
		if (!CommonModule.isNetworkAvailableToast(this))
			return;
		// Uses the current track id, with the artist text as the station name and the track image.
		createStation(mTrack.mId, mTextArtist.getText().toString(),
				CREATE_TYPE.artist_sid, mTrack.mImgUrl);
		MobclickAgent.onEvent(this, "10019");
	}
	
	public void onClickCreateBySong(View view) {

		if (CommonModule.isMyStationFillToast(this))
			return;
		if (mIsPrepare)
			return;
        if (!CommonModule.isNetworkAvailableToast(this))
            return;
		// Same as creation by singer, but the title text is used as the station name.
		createStation(mTrack.mId, mTextTitle.getText().toString(),
				CREATE_TYPE.title_sid, mTrack.mImgUrl);
		MobclickAgent.onEvent(this, "10020");
	}

    /**
     * Wraps the values in CreateStationParams with an empty third field and the enum's name as the
     * type string, then passes 0 as the jump extra.
     */
    private boolean createStation(String id, String name, CREATE_TYPE type, String imgUrl) {
        CreateStationParams params = new CreateStationParams(id, name, "", type.toString(), 
                imgUrl);
		return createStationJumpToPlay(this, params, 0);
    }

    /**
     * Opens StationCreateActivity with the params and the jump extra. ctx must be an Activity,
     * because the cast below applies the bottom slide-in to it. Returns false only when the
     * station list check fails.
     */
    boolean createStationJumpToPlay(Context ctx, CreateStationParams params, int jump) {
		if (CommonModule.isMyStationFillToast(ctx))
			return false;
		
		Intent intent = new Intent(ctx, StationCreateActivity.class);
		intent.putExtra(CommonModule.IntentExtra.CREATE_STATION_PARAMS, params);
		intent.putExtra(StationModifyActivity.INTENT_EXTRA_JUMP_TO_MY_RADIO, jump);
		ctx.startActivity(intent);
		((Activity)ctx).overridePendingTransition(R.anim.push_bottom_in, R.anim.push_stay);

		return true;
	}

    
    public void onClickLrc(View view) {
    	pushAnimation();
    }
    
    /**
     * The only message id handleCallback acts on; it ignores any other.
     */
    public static final int HANDLE_UPDATE_PROGRESS = 1;
    
    
    
    /**
     * Holds the activity through a weak reference, so queued 50 ms ticks do not keep a destroyed
     * activity reachable.
     */
    private Handler mHandlerUpdateVisbin = new ScheduleHandle(this);
    
    /**
     * Makes pushAnimation ignore taps while a fold animation runs. onAnimationEnd clears it, and
     * the listener reads animationId to choose when to change visibility.
     */
    boolean isPlayingAnimation = false;
    int animationId;
    
    /**
     * If the pager is visible it slides out and turns INVISIBLE at the end; otherwise it turns
     * VISIBLE at the start and slides in. Folding also records whether the first tab or another
     * one was open.
     */
    public void pushAnimation() {
    	if (isPlayingAnimation)
    		return;
    	isPlayingAnimation = true;
		if (mWebDesc.getVisibility() == View.VISIBLE) {
			animationId = R.anim.push_top_out;
			int pos = mWebDesc.getCurrentItem();
			if (pos == 0)
				MobclickAgent.onEvent(this, "10021");
			else 
				MobclickAgent.onEvent(this, "10024");
		}
		else {
			animationId = R.anim.push_top_in;
		}
		
		Animation anim = AnimationUtils.loadAnimation(this, animationId);
		anim.setAnimationListener(mAnimationListener);
		mWebDesc.startAnimation(anim);
    }
    
    
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation)
        {
            // Made visible at the start so the slide-in is drawn; a hidden view would not show its
            // animation.
            if (animationId == R.anim.push_top_in)
            	mWebDesc.setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation)
        {

        }

        public void onAnimationEnd(Animation animation)
        {
        	// Hidden only after the slide-out has played; hiding it earlier would make it vanish
        	// at once.
        	if (animationId == R.anim.push_top_out)
        		mWebDesc.setVisibility(View.INVISIBLE);
        	isPlayingAnimation = false;
        }
        
        
    };

    /**
     * The toggle has already flipped when this runs. Without network it is flipped back. With
     * network, the new state is stored on mTrack and a like or un-like broadcast is sent.
     */
    public void onClickGood(View v) {
        if (!mIsPrepare) {
        	if (!CommonModule. isNetworkAvailableToast(this)) 
        		mBtnGood.setChecked(!mBtnGood.isChecked());
        	else {
	        	mTrack.mIsLike = mBtnGood.isChecked();
	        	if (mBtnGood.isChecked()) {
	        		CommonModule.sendBroadcst(this, MusicPlayServiceBase.MUSIC_GOOD);
	        		MobclickAgent.onEvent(this, "10012");
	        	}
	        	else {
	        		CommonModule.sendBroadcst(this, MusicPlayServiceBase.MUSIC_DELGOOD);
	        	}
        	}
        }
    }
    
    public void onClickBad(View v) {
    	if (!CommonModule.isNetworkAvailableToast(this))
    		return;
    	// Dislike enters the preparing state before broadcasting, which blocks further clicks
    	// until a PLAYING or PAUSE update ends it.
    	if (!mIsPrepare) {
        	preparePlayBegin();
            CommonModule.sendBroadcst(this, MusicPlayServiceBase.MUSIC_BAD);
    		MobclickAgent.onEvent(this, "10013");
        }
    }
    
    /**
     * Checked means play, so RESTORE is sent when checked and PAUSE when unchecked. During
     * preparation the click is undone by forcing the button back to checked.
     */
    public void onClickPlay(View v) {
    	if (!mIsPrepare) {
	        if (mBtnPlay.isChecked())
	            CommonModule.sendBroadcst(this, MusicPlayServiceBase.MUSIC_RESTORE);
	        else 
	        	CommonModule.sendBroadcst(this, MusicPlayServiceBase.MUSIC_PAUSE);
    		MobclickAgent.onEvent(this, "10011");
    	}
    	else {
    		mBtnPlay.setChecked(true);
    	}
            
    }
    
    public void onClickNext(View v) {
        if (mIsPrepare)
            return;
    	// For the station id "-1" the network check is skipped.
    	if (!MusicUtils.getInstance().getMusicStatioinId().equals("-1")) 
    		if (!CommonModule.isNetworkAvailableToast(this)) 
    			return;
        preparePlayBegin();
        // Next stays disabled until preparePlayEnd enables it again.
        mBtnNext.setEnabled(false);
        CommonModule.sendBroadcst(this, MusicPlayServiceBase.MUSIC_NEXT);
		MobclickAgent.onEvent(this, "10014");
    }
    
    /**
     * A second call while already preparing does nothing. Otherwise it shows the spinner, resets
     * the bar and both times to 00:00, and shows the button as playing.
     */
    private void preparePlayBegin() {
        if (mIsPrepare)
            return;
        
        mIsPrepare = true;
        mProgressBar.setVisibility(ProgressBar.VISIBLE);
        mProgressPlaying.setProgress(0);
        mTextCurrentPos.setText(timeToString(0));
        mTextDuration.setText(timeToString(0));
        mBtnPlay.setChecked(true);
    }
    
    /**
     * Only clears mIsPrepare and re-enables Next. The callers in updateStateInfo hide the spinner
     * and set the play button's final state themselves.
     */
    private void preparePlayEnd() {
        if (!mIsPrepare)
            return;
        
        mIsPrepare = false;

        mBtnPlay.setChecked(true);//恢复正常播放状态
        mBtnNext.setEnabled(true);
    }
   
    public void onClickBack(View v) {
    	onBackPressed();
    }
    
    /**
     * Opens the context menu that onCreate registered for this view.
     */
    public void onClickShare(View view) {
    	view.showContextMenu();
    }
    
    public void onClickYidong(View view) {
    	mYidong.onClickYidong(view);
    }

	public void onClickCreate(View view) {
		view.showContextMenu();
	}

	/**
	 * Shows the options menu built in onCreateOptionsMenu, which holds only the close item.
	 */
	public void onClickSetting(View view) {
		openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CLOSE, 30, R.string.menu_close);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CLOSE:
				// Close tells the main screen to finish and, through this screen's own receiver,
				// this screen as well.
				CommonModule.sendBroadcst(this, MainActivityPhone.MSG_RADIO_PHONE_ESC);
				CommonModule.sendBroadcst(this, MSG_MUSIC_PLAY_ESC);
				break;
			default:
				break;
		}
		return true;
	}
	
	
	/**
	 * Item ids for the create-station and button_yidong menus, matched in onContextItemSelected.
	 */
	protected static final int CONTEXT_MENU_CREATE_BY_SINGER = 102;    
	protected static final int CONTEXT_MENU_CREATE_BY_SONG = 103;

	protected static final int CONTEXT_MENU_SHARE_WEIXIN_SONG_MOMENT = 5;

	protected static final int CONTEXT_MENU_SHARE_WEIXIN_SONG = 4;

	protected static final int CONTEXT_MENU_YIDONG_CAILING = 104;

	protected static final int CONTEXT_MENU_YIDONG_DOWNLOAD = 105;
    
	/**
	 * The menu depends on the view: the share and create buttons are matched by identity with the
	 * fields, the third by view id. The order values set the display order.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if (v.equals(mBtnTransimt)) {
			menu.add(0, CONTEXT_MENU_SHARE_WEIXIN, 10, R.string.share_by_weixin);
			menu.add(0, CONTEXT_MENU_SHARE_WEIBO, 20, R.string.share_by_weibo);
			menu.add(0, CONTEXT_MENU_SHARE_EMAIL, 30, R.string.share_by_email);
			menu.add(0, CONTEXT_MENU_SHARE_QQZONE, 40, R.string.share_by_qqzone);
		}
		else if (v.equals(mBtnCreateStation)) {
			menu.add(0,CONTEXT_MENU_CREATE_BY_SINGER, 20, R.string.button_create_singer_station);
			menu.add(0,CONTEXT_MENU_CREATE_BY_SONG,21, R.string.button_create_song_station);
		}
		else if (v.getId() == R.id.button_yidong) {
			menu.add(0,CONTEXT_MENU_YIDONG_CAILING, 40, "设为移动彩铃");
			menu.add(0,CONTEXT_MENU_YIDONG_DOWNLOAD,41, "从移动下载");
		}
	}
		
		
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// The create items reuse the click handlers with a null view, which those handlers do not
    	// read. All share items except CONTEXT_MENU_SHARE_WEIXIN require login first.
    	switch (item.getItemId()) {
    		case CONTEXT_MENU_CREATE_BY_SINGER :
    			onClickCreateBySinger(null);
    			break;
    		case CONTEXT_MENU_CREATE_BY_SONG :
    			onClickCreateBySong(null);
    			break;
    		case CONTEXT_MENU_SHARE_EMAIL:
    			if (isLogin())
    				CommonModule.startActivity(this, ShareActivity.class);
    			break;
    		case CONTEXT_MENU_SHARE_WEIBO:
    			if (isLogin())
    				CommonModule.startActivity(this, WeiboActivity.class);
    			break;
    		case CONTEXT_MENU_SHARE_WEIXIN:
    			CommonModule.startActivity(this, ShareWeixinActivity.class);
				break;
    		case CONTEXT_MENU_SHARE_QQZONE:
    			if (isLogin())
    				CommonModule.startActivity(this, QQZoneShareActivity.class);
    			break;
    		case CONTEXT_MENU_YIDONG_CAILING:
    			mYidong.useYidong(Yidong.YiDongType.cailing);
    			break;
    		case CONTEXT_MENU_YIDONG_DOWNLOAD:
    			mYidong.useYidong(Yidong.YiDongType.download);
    			break;
    	}
		// Reports every item as handled, unknown ids included.
		return true;
	}

	/**
	 * Returns true when logged in. Otherwise it opens the login screen and returns false, so the
	 * caller drops the action instead of resuming it after login.
	 */
	private boolean isLogin() {
		if (!CommonModule.isLogining()) {
			CommonModule.startActivity(this, UserLoginActivity.class);
			return false;
		}
		return true;
	}

	/**
	 * Smoothly scrolls the history strip back to its left end.
	 */
	public void onClickShowHistoryImage(View view) {
    	HorizontalScrollView scrollHistory = (HorizontalScrollView)findViewById(R.id.horizontalScrollViewHistory);
    	scrollHistory.smoothScrollTo(0, 0);
    }

	/**
	 * Swaps the playback progress row and the volume row; after each call exactly one of the two
	 * is VISIBLE.
	 */
	public void onClickSound(View view) {
		View playingProgress = findViewById(R.id.layoutPlayingProgress);
		View sound = findViewById(R.id.layoutSound);
		
		if (playingProgress.getVisibility() == View.VISIBLE) {
			playingProgress.setVisibility(View.GONE);
			sound.setVisibility(View.VISIBLE);
		}
		else {
			playingProgress.setVisibility(View.VISIBLE);
			sound.setVisibility(View.GONE);
		}
	}
    
	
    /**
     * Called from onCreate before setContentView. The two-argument registerReceiver here is the
     * Context method, not this one.
     */
    private void registerReceiver()
    {
    	 mReceiverInfo = new MusicInfoReceiver();
      
         IntentFilter filter = new IntentFilter();
         filter.addAction(MSG_INFO_IMG_VISBIN);
         filter.addAction(MSG_MUSIC_PLAY_ESC);
         filter.addAction(MSG_UPDATE_PLAYING_STATE);
         filter.addAction(BROADCAST_DOWNLOAD_IMAGE);
         registerReceiver(mReceiverInfo, filter);
    }
    
    /**
     * Must follow registerReceiver, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private void unregisterReceiver()
    {
    	unregisterReceiver(mReceiverInfo);
    	mReceiverInfo = null;
    }
	
    /**
     * Returns the track last set by setMusicInfoBase, or the initial new Track() before the first
     * update.
     */
    public Track getTrackInfo() {
    	return mTrack;
    }
    
    
    
    /**
     * When all is true, the description pager is rebuilt as well.
     */
    public void updateStateInfo(boolean all) {
    	updateStateInfo();
    	if (all) 
    		setWebText();
    }
    
    /**
     * A new adapter is built because each update replaces mTrack with another object instead of
     * changing it.
     */
    protected void setWebText() {
    	TabAdapter adapter = new TabAdapter(this, mWebDesc, mTrack);
    	mWebDesc.setAdapter(adapter);
    }
    
    /**
     * Reads state and track from MusicUtils and fills the text fields, then acts on the state.
     * NONE goes through onBackPressed, which folds an open pager and otherwise closes. The three
     * loading states clear the visualisation and enter preparation. PLAYING and PAUSE leave
     * preparation and set the play button.
     */
    public void updateStateInfo() {
    	mTextTopTitle.setText(getPlayTitle());
    	PlayState state = MusicUtils.getInstance().getPlayState();
    	Track trackInfo = MusicUtils.getInstance().getMusicInfo();
    	setMusicInfoBase(trackInfo);
        switch (state) {
        case NONE:
        	onBackPressed();
        	break;
        case CREATE_STATION:
        case UPDATE_TRACKS:
        case PREPAREING:
    		setMusicInfoImage(trackInfo);
        	setMusicInfoVisbin(null);
    		setWebText();
        	preparePlayBegin();
        	break;
        case PLAYING:
    		setMusicInfoImage(trackInfo);
        	setMusicInfoVisbin(MusicUtils.getInstance().getRadioVisbin());
        	preparePlayEnd();
        	mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        	mBtnPlay.setChecked(true);
			mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        	break;
        case PAUSE:
    		setMusicInfoImage(trackInfo);
        	setMusicInfoVisbin(MusicUtils.getInstance().getRadioVisbin());
        	preparePlayEnd();
        	mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        	mBtnPlay.setChecked(false);
			mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        	break;
        default:
        	break;
        }
        // sCommendResult 0 disables the toggle. Otherwise sNoCommendParam 1 checks it, 0 unchecks
        // it, and any other value leaves it as the user set it.
        if (MusicPlayServiceBase.sCommendResult == 0) {
        	mButtonSinger.setEnabled(false);
        }
        else {
        	mButtonSinger.setEnabled(true);
        	int result = MusicPlayServiceBase.sNoCommendParam;
        	if (result == 1) {
        		mButtonSinger.setChecked(true);
        	}
        	else if (result == 0) {
        		mButtonSinger.setChecked(false);
        	}
        }
    }
    
    /**
     * Returns an empty string when the station name is null or empty; otherwise the name is
     * formatted into the play_title resource.
     */
    private String getPlayTitle() {
    	String ret = "";
		String stationName = MusicUtils.getInstance().getMusicStationName();
		if (stationName != null && !stationName.equals("")) {
			ret = String.format(getString(R.string.play_title), stationName);
		}
    	return ret;
    }
    
    /**
     * x is the horizontal centre in screen coordinates, and y suits a window placed with BOTTOM
     * gravity. For example, a view spanning 1500..1700 on a 1920 px screen gives y = 100 + 1920 -
     * 1700 = 320.
     */
    private Point getViewCenterPoint(View view) {
		Rect frame = new Rect();
		int totalHeight = getWindowManager().getDefaultDisplay().getHeight();// 屏幕高度
		view.getGlobalVisibleRect(frame); 
		// y 为视图中心到屏幕底部的距离
		return new Point(frame.left + frame.width() / 2, frame.height() / 2 + totalHeight - frame.bottom);
    }
    
    
    /**
     * Replaces mTrack, then fills the text views, the like toggle, whether like and dislike are
     * enabled, and whether the create button is enabled.
     */
    private void setMusicInfoBase(Track currentTrack) {
        mTrack = currentTrack;
    	String artist = currentTrack.mArtist; 
        String album = currentTrack.mAlbum;
        mTextTopTitle.setText(getPlayTitle());
        mTextTitle.setText(currentTrack.mTitle);
        mTextArtist.setText(artist);
        mTextAlbum.setText(album);

        // The like toggle shows unchecked when the stored last-like pair (index 0 station id,
        // index 1 track id) matches the current station and track, even if the track is marked
        // liked.
        String last[] = UserInfo.getLastlike(this);
        String stationId = MusicUtils.getInstance().getMusicStatioinId();
        boolean isLast = false;
        if (last != null && last[1].equals(mTrack.mId) && last[0].equals(stationId))
        	isLast = true;
        mBtnGood.setChecked(currentTrack.mIsLike && !isLast);
        
		// A station whose Pub column is 1 disables like and dislike. If the station has no row,
		// both buttons keep their previous enabled state.
		Cursor c = this.getContentResolver().query(
				MyStationColumns.CONTENT_URI,
				new String[] { "Pub" },
				CommonModule.getQueryString("StaID", stationId),
				null, null);
		if (c.moveToFirst()) {
			int pub = c.getInt(0);
			if (pub == 1) {
				mBtnGood.setEnabled(false);
				mBtnBad.setEnabled(false);
			}
			else {
				mBtnGood.setEnabled(true);
				mBtnBad.setEnabled(true);
			}
		}
		c.close();
        // Create is disabled only when both album and artist are empty.
        if (album.equals("") && artist.equals(""))
        	mBtnCreateStation.setEnabled(false);
        else
        	mBtnCreateStation.setEnabled(true);
    }
    
    /**
     * Sets the big cover from the track URL, then clears and rebuilds the history strip with one
     * thumbnail per display track. When the history array is null, the strip stays empty.
     */
    private void setMusicInfoImage(Track currentTrack) {

        String url = currentTrack.mImgUrl;
		ImageManager imgMgr = new ImageManager(getApplicationContext(), url, ImageDir.StationBig);
		mImageSwitcher.setImageDrawable(
				imgMgr.getDrawable(BROADCAST_DOWNLOAD_IMAGE));
		
		ViewGroup viewGroup = (LinearLayout)findViewById(R.id.layout_history);
		viewGroup.removeAllViews();
		Track[] trackItems = MusicUtils.getInstance().getStationItemDisplay();
		if (trackItems != null) {
			int len = trackItems.length;
			for (int i = 0; i < len; ++i) {
				ImageView view = createImageView(trackItems[i].mImgUrl); 
				view.setId(i);
				viewGroup.addView(view);
				// Each thumbnail is mSmallImageWidth wide and fills the strip's height. The view
				// id is its index in the array.
				ViewGroup.LayoutParams layoutParams= view.getLayoutParams();
				layoutParams.width = mSmallImageWidth;
				layoutParams.height = LinearLayout.LayoutParams.FILL_PARENT;
				view.setLayoutParams(layoutParams);
				// The tag is read back in the click listener to fill the detail dialog.
				view.setTag(trackItems[i]);
			}
			mScrollHistory.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		}
    }
    
    private void setMusicInfoVisbin(byte[] visbin) {
    	mSongVisContainer.setVisbin(visbin);
    }
    
    /**
     * Converts milliseconds to mm:ss without capping minutes at 59. For example, 125000 ms gives
     * 02:05 and 3725000 ms gives 62:05.
     */
    private String timeToString(int time) {
    	int second = time / 1000;
    	int secondOfMinute = second % 60;
    	int minute = second / 60;
    	
    	return String.valueOf(getTwoDigits(minute)) + ":" +
    			getTwoDigits(secondOfMinute);
    }
    
    /**
     * Pads a one-character value with a leading zero. Longer values pass unchanged, including
     * negatives such as -5, which already have two characters.
     */
    private String getTwoDigits(int time) {
    	String one = String.valueOf(time);
    	if (one.length() == 1) {
    		one = "0" + one;
    	}
    	return one;
    }
    
        
   
    /**
     * Builds each child view of the ImageSwitcher: transparent, centre-cropped and filling the
     * switcher.
     */
    class ImageFactory implements ViewSwitcher.ViewFactory
    {
        public View makeView()
        {
        	ImageView i = new ImageView(MusicPlayActivity.this);
            i.setBackgroundColor(Color.TRANSPARENT);
            i.setScaleType(ImageView.ScaleType.CENTER_CROP);
            i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
            return i;
        }
    }
    private ViewSwitcher.ViewFactory mViewFactory = new ImageFactory();

    
    /**
     * Thumbnail loaded at the Four scale from the StationBig directory. A click opens a detail
     * dialog anchored next to the thumbnail.
     */
    ImageView createImageView(String url) {
    	ImageView view = new  ImageView(this);
    	view.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	view.setImageDrawable(new ImageManager(getApplicationContext(), url, 
				ImageDir.StationBig, ImageScale.Four).
				getDrawable(BROADCAST_DOWNLOAD_IMAGE));
    	
    	view.setOnClickListener(new View.OnClickListener() {
			
    		// Gap in pixels between the dialog and the screen edge, also subtracted when placing
    		// the pointer.
    		static final int sBorder = 30;
			@Override
			public void onClick(View v) {
				Point p = getViewCenterPoint(v);
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// Thumbnails left of the screen centre anchor the dialog to the left edge; all
				// others anchor it to the right edge.
				boolean leftside = true;
				if (p.x < (width / 2)) {
					leftside = true;
				}
				else 
					leftside = false;
				
				
				Track track = (Track)v.getTag();
				
				final Dialog dialog = new Dialog(MusicPlayActivity.this,R.style.DetailDialog);
				dialog.setContentView(R.layout.play_activity_dialog_detail);
				ImageManager imgMgr = new ImageManager(getApplicationContext(), track.mImgUrl, ImageDir.StationBig);
				((ImageView)dialog.findViewById(R.id.imageView))
						.setImageDrawable(imgMgr.getDrawable());
				((TextView)dialog.findViewById(R.id.textViewSong)).setText(track.mTitle);
				((TextView)dialog.findViewById(R.id.textViewSinger)).setText(track.mArtist);

		        Window dialogWindow = dialog.getWindow();
		        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		        // With BOTTOM gravity, lp.y counts up from the screen bottom, so the dialog's
		        // bottom sits at the thumbnail's centre height. lp.x is the offset from the chosen
		        // side.
		        if (leftside)
		        	dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		        else 
		        	dialogWindow.setGravity(Gravity.RIGHT | Gravity.BOTTOM);

		        lp.x = sBorder; // 新位置X坐标
		        lp.y = p.y; // 新位置Y坐标
		        dialogWindow.setAttributes(lp);
			    
			    // set image indicate
			    View viewIndicate = dialog.findViewById(R.id.imageIndicate);
			    RelativeLayout.LayoutParams paramsIndicate = (RelativeLayout.LayoutParams)viewIndicate.getLayoutParams();
			    // The pointer margin is measured from the dialog's own edge. For example, on the
			    // left side, p.x = 200 and a 40 px pointer give 200 - 30 - 20 = 150, which centres
			    // it at screen x 200.
			    if (leftside) {
			    	paramsIndicate.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			    	paramsIndicate.leftMargin = p.x - sBorder - paramsIndicate.width / 2;
			    }
			    else {
			    	paramsIndicate.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			    	paramsIndicate.rightMargin = width - p.x - sBorder - paramsIndicate.width / 2;
			    }
			    viewIndicate.setLayoutParams(paramsIndicate);

			    View layoutView = dialog.findViewById(R.id.layout);
				layoutView.setOnClickListener(new View.OnClickListener() {
					  public void onClick(View v) {
						  dialog.cancel();
					  }
				  });
				// The dialog closes on a tap on its layout or outside it.
				dialog.setCanceledOnTouchOutside(true);
				
				dialog.show();
			}

		});
    	return view;
    }
    
	/**
	 * Re-posts itself before doing the work, keeping a steady 50 ms cadence. Progress views are
	 * left alone while preparing, but the visualisation gets the current position on every tick.
	 */
	public void handleCallback(Message msg) {
		switch (msg.what) {
		case HANDLE_UPDATE_PROGRESS :
			if (mHandlerUpdateVisbin != null) {
				mHandlerUpdateVisbin.sendEmptyMessageDelayed(HANDLE_UPDATE_PROGRESS, 50);
				if (!mIsPrepare) {
					int current = MusicUtils.getInstance().getPlayingCurrent();
					int duration = MusicUtils.getInstance().getPlayingDuration();
					// A duration of 0 or less gives 0, which avoids dividing by zero. For example,
					// current 60000 and duration 240000 give 250 of 1000.
					int progress = 0;
					if (duration <= 0)
						progress = 0;
					else 
						progress = current * 1000 / duration;
						
			        mProgressPlaying.setProgress(progress);
			        mTextCurrentPos.setText(timeToString(current));
			        mTextDuration.setText(timeToString(duration));
				}
			}
			
	    	int current = MusicUtils.getInstance().getPlayingCurrent();
	    	mSongVisContainer.display(current);
	    	break;

		default :
			break;
		}
	}
	
	
    
    /**
     * Static, so it holds no hidden reference to the activity. Messages that arrive after the
     * activity has been collected are dropped.
     */
    private static class ScheduleHandle extends Handler {
    	
    	WeakReference<MusicPlayActivity>
    	mActivity;
    	public ScheduleHandle(MusicPlayActivity activity) {
    		mActivity = new WeakReference<MusicPlayActivity>(activity);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		MusicPlayActivity activity= mActivity.get();
    		if (activity != null) {
    			activity.handleCallback(msg);
    		}
    	}
    }

}
