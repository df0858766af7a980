/*
 * Builds two share payloads from the player state, one for the station as a web page and one for
 * the playing song as a music link, and sends the one picked in the radio group to WeChat as a
 * chat message or a timeline post. initData fills mStation and mSong once. The radio listener then
 * sets mShareStation, the shown name and the thumbnail. mBitmap holds the scaled thumbnail and is
 * shared by the image loader, the photo callback and sendByWeixin, which attaches it and closes
 * the activity once the request is handed over.
 */
package fm.yun.radio.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.Track;
import fm.yun.radio.common.activity.CustomPhotoBase;
import fm.yun.radio.common.nettask.ImageManager;

/**
 * 
 * 微信分享：可分享电台（网页）或歌曲（音乐），发给微信好友或朋友圈。
 * 分享时直接打开微信进行分享，不需要处理登陆及返回结果。
 *
 */
public class ShareWeixinActivity extends CustomPhotoBase {

	ShareData mStation=new ShareData();
	ShareData mSong=new ShareData();

	Bitmap mBitmap;
	TextView mTextName;
	ImageView mRoundImage;
	boolean mShareFriends;
	boolean mShareStation;
	
	static final String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_ID";
	private IWXAPI mWeixinApi;
	
	public ShareWeixinActivity() {
		// These 80 by 80 values are the width and height that updateDrawable and disposePhoto
		// scale mBitmap to for the thumbnail.
		X = 80;
		Y = 80;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_weixin_activity);
				
		MobclickAgent.onEvent(this, "10016");
		
		// Both payloads must be filled before the station button is checked at the end of
		// onCreate, because the radio listener reads them.
		initData();
		
		mTextName=(TextView) findViewById(R.id.textViewName);
		mRoundImage = (ImageView) findViewById(R.id.imageView);
		registerForContextMenu(mRoundImage);
		mRoundImage.setOnClickListener(onClickImage);
		findViewById(R.id.buttonWeixin).setOnClickListener(onClickButtonWeixin);
		findViewById(R.id.buttonFriends).setOnClickListener(onClickButtonFriends);
		((RadioGroup)findViewById(R.id.radioGroup)).setOnCheckedChangeListener(onCheckedChangeStation);
		((RadioButton)findViewById(R.id.radioStation)).setChecked(true);
	}
	
	private void initData() {
		mStation.mTitle = "";
		mStation.mUrl = CommonModule.createShareUrl(true);
		mStation.mId = "";
		mStation.mDescribe = MusicUtils.getInstance()
				.getMusicStationName();
		mStation.mImageUrl = CommonModule.getIconFromStation(this,
				MusicUtils.getInstance().getMusicStatioinId());

		Track track = MusicUtils.getInstance().getMusicInfo();
		// finish() does not leave initData, so with an empty mp3 URL the song fields below are
		// still filled while the activity closes.
		if (track.mMp3url.length() == 0) {
			finish();
		}
		// The song link is the share URL plus a fragment holding the hex text from
		// hexStringFromData.
		mSong.mUrl = CommonModule.createShareUrl(false)
				+ "#wechat_music_url=" + hexStringFromData(track.mMp3url);
		mSong.mId = track.mId;
		// With an artist the title takes two lines: title "Song" and artist "Band" give
		// "Song\nBand".
		if (track.mArtist.length() == 0) {
			mSong.mTitle = track.mTitle;
		} else {
			mSong.mTitle = track.mTitle + "\n" + track.mArtist;
		}
		mSong.mDescribe = MusicUtils.getInstance()
				.getMusicStationName() + " " + getString(R.string.station);
		mSong.mImageUrl = (track.mImgUrl != null ? track.mImgUrl : "");
	}
	
	public void onClickCannel(View v) {
		onBackPressed();
	}

	public void onClickCamera(View v) {
		mRoundImage.performClick();
	}

	View.OnClickListener onClickImage = new View.OnClickListener() {
		public void onClick(View v) {
			v.showContextMenu();
		}
	};

	View.OnClickListener onClickButtonWeixin = new View.OnClickListener() {
		public void onClick(View v) {
			mShareFriends = false;
			sendByWeixin();
		}
	};

	View.OnClickListener onClickButtonFriends = new View.OnClickListener() {
		public void onClick(View v) {
			mShareFriends = true;
			sendByWeixin();
		}
	};

	RadioGroup.OnCheckedChangeListener onCheckedChangeStation = new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String path = "";
			// Station art comes from the small image dir and song art from the big one; an unknown
			// id loads an empty path.
			ImageManager.ImageDir imageType = ImageManager.ImageDir.StationSmall;
			if (checkedId == R.id.radioStation) {
				mShareStation = true;
				path = mStation.mImageUrl;
				imageType = ImageManager.ImageDir.StationSmall;
				mTextName.setText(mStation.mDescribe);
			} else if (checkedId == R.id.radioSong) {
				mShareStation = false;
				path = mSong.mImageUrl;
				imageType = ImageManager.ImageDir.StationBig;
				mTextName.setText(mSong.mTitle);
			}
			ImageManager imageContent = new ImageManager(getApplicationContext(), path, imageType) {
				protected void onResult(Drawable result) {
					updateDrawable(result);
				}
			};
			// The image is applied now with whatever getDrawable returns, and again whenever
			// ImageManager calls onResult; updateDrawable ignores null.
			updateDrawable(imageContent.getDrawable());
		}

		private void updateDrawable(Drawable drawable) {
			if (drawable != null) {
				Bitmap tempBitmap = mBitmap;
				mRoundImage.setImageDrawable(drawable);
				// The cast needs a BitmapDrawable; the old mBitmap is kept until the new scaled
				// copy exists and is recycled only then.
				Bitmap bitmap = ((BitmapDrawable) mRoundImage.getDrawable()).getBitmap();
				mBitmap = Bitmap.createScaledBitmap(bitmap, X, Y, true);
				if (tempBitmap != null && !tempBitmap.isRecycled()) {
					tempBitmap.recycle();
				}
			}
		}
	};

	/**
	 * 调用微信分享接口
	 */
	private void sendByWeixin() {
		MobclickAgent.onEvent(this, "10018");
		
		// When WeChat is missing or registration fails, a toast is shown and nothing is sent.
		if (registerAppToWeixin()) {
			WXMediaMessage msg = new WXMediaMessage();
			String transaction;
			if (mShareStation) {
				transaction = "webpage";

				WXWebpageObject webPage = new WXWebpageObject();
				webPage.webpageUrl = mStation.mUrl;
				msg.mediaObject = webPage;

				msg.title = mStation.mDescribe;
				// Station shares send the station name as title with an empty description; song
				// shares send the title and artist with the station label.
				msg.description = "";
			} else {
				transaction = "music";

				WXMusicObject music = new WXMusicObject();
				music.musicUrl = mSong.mUrl;
				msg.mediaObject = music;

				msg.title = mSong.mTitle;
				msg.description = mSong.mDescribe;
			}

			// The thumbnail is whatever mBitmap last held, from the selected item's art or a
			// picked photo.
			msg.thumbData = Util.bmpToByteArray(mBitmap, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The transaction is the type word followed by the millisecond clock, such as "music"
			// plus digits.
			req.transaction = buildTransaction(transaction);
			req.message = msg;
			if (mShareFriends) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}
			mWeixinApi.sendReq(req);
			finish();
		}
	}

	private boolean registerAppToWeixin() {
		mWeixinApi = WXAPIFactory.createWXAPI(this, WEIXIN_APP_KEY, true);
		if (mWeixinApi.isWXAppInstalled()) {
			if (mWeixinApi.registerApp(WEIXIN_APP_KEY) == false) {
				CommonModule.showToastLong(this, R.string.login_app_to_weixin_fail);
				return false;
			}
		} else {
			CommonModule.showToastLong(this, R.string.no_weixin_client);
			return false;
		}
		return true;
	}

	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public String hexStringFromData(String stringValue) {
		// The value is passed twice to the weixin_mix format; the formatted text, not the raw URL,
		// is what gets hex-encoded.
		stringValue = String.format(getString(R.string.weixin_mix), stringValue, stringValue);
		int datalength = stringValue.getBytes().length;
		// Two hex digits per byte plus one closing zero byte; 3 bytes need 7 bytes.
		int stringlength = datalength * 2 + 1;
		int pSrc = 0;
		int pDst = 0;
		byte destinationValue[] = new byte[stringlength];
		byte dataValue[] = new byte[datalength];
		byte rawValue[] = stringValue.getBytes();
		byte hexDigits[] = "0123456789ABCDEF".getBytes();
		for (int i = 0; i < datalength; i++) {
			// Masking with 0xFF keeps bytes at or above 0x80 positive so the shift gives 0 to 15;
			// byte 0xA3 yields 'A' then '3'.
			int pSrc_new = rawValue[pSrc] & 0xFF;
			pSrc_new >>= 4;
			destinationValue[pDst] = hexDigits[pSrc_new];
			++pDst;
			destinationValue[pDst] = hexDigits[rawValue[pSrc] & 0xF];
			++pDst;
			++pSrc;
		}
		destinationValue[pDst] = 0;
		// The closing zero is written but left out of the result, which has exactly two characters
		// per byte, so "ab" returns "6162".
		return new String(destinationValue, 0, pDst);
	}
	
	/**
	 * uri是从CustomPhotoBase返回的
	 */
	protected void disposePhoto(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_bar);
			e.printStackTrace();
		}
		if (bitmap != null) {
			// The view shows a copy of the photo while mBitmap gets the X by Y scaled version. A
			// picked photo leaves mShareStation unchanged, and switching the radio button later
			// replaces this thumbnail.
			mRoundImage.setImageDrawable(new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap)));
			Bitmap tempBitmap = mBitmap;
			mBitmap = Bitmap.createScaledBitmap(bitmap, X, Y, true);
			if (tempBitmap != null && !tempBitmap.isRecycled()) {
				tempBitmap.recycle();
			}
		}
	}
	
	class ShareData {
		String  mTitle = "";
		String mDescribe = "";
		String mImageUrl = "";
		String mUrl = "";
		String mId = "";
	}
}
