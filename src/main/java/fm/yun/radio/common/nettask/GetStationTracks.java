/*
 * Loads a station's track list: online it requests the tracklist XML for the station id, the
 * current location and the no-recommend flag, parses each track into mList and wraps the result in
 * mInfo. For station id "-1" the list is shuffled, and when the network is unavailable or the
 * request fails it is rebuilt from the liked-song cache. mCommendResult receives the server's
 * recommend_option value.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.os.Build;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.StationInfo;
import fm.yun.radio.common.Track;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.phone.DownloadSong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class GetStationTracks extends AsynManyTask {
	/**
	 * Appended to by the parser's track end listener, then possibly replaced wholesale by the "-1"
	 * fallback.
	 */
	protected ArrayList<Track> mList = new ArrayList<Track>();
	protected String mName;
	protected String mId;
	/**
	 * Starts as an empty StationInfo and is replaced only on a successful fetch or in the "-1"
	 * fallback, so any other station that fails keeps the empty one.
	 */
	protected StationInfo mInfo = new StationInfo();
	/**
	 * Sent as a string in the request URL.
	 */
	protected int mNoCommendParam;
	protected int mCommendResult;
	public GetStationTracks(Context ctx, String stationid, String stationname, int nocommend) {
		super(ctx);
		mId = stationid;
		mName = stationname;
		mNoCommendParam = nocommend;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String url;
		if(CommonModule.isNetworkAvailable(mContext)) {
			url = CommonModule.getHttpTracklist(mId, 
					MusicUtils.getInstance().getLocation(), String.valueOf(mNoCommendParam));
			XmlStationTracks xmlData = new XmlStationTracks();
			// When this returns false, control falls through to the "-1" check below instead of
			// returning.
			boolean succes = connectNetwork(url, xmlData);
			if(succes) {
				mErrorCode = 0;
				mInfo = new StationInfo(mId, mName, mList);
				// Only station "-1" is shuffled; other stations keep the server's order.
				if(mId.equals("-1")) {
					Collections.shuffle(mList);
				}
				return null;
			}
		}
		// Offline "-1" station: fall back to cached liked songs that are downloaded
		if(mId.equals("-1")) {
			mList = UserInfo.loadLikeSongContextCache(mContext);
			ArrayList<Track> listtmp = new ArrayList<Track>();
			// A null cache yields an empty list, yet mErrorCode is still set to 0, so callers get
			// an empty station rather than an error.
			if(mList != null) {
				for (Track t : mList) {
					String path = DownloadSong.getInstance(mContext).getCachePath(
							t.mMp3url, DownloadSong.SongContentType.Song);
					// A non-null cache path for the song content is the condition for keeping a
					// track; tracks with a null path are dropped.
					if(path != null) {
						listtmp.add(t);
					}
				}
			}
			mList = listtmp;
			Collections.shuffle(mList);
			mErrorCode = 0;
			mInfo = new StationInfo(mId, mName, mList);
		}
		return null;
	}
	
	class XmlStationTracks implements XmlDataBase<List<Track>>{
		private final String kTrackList = "tracklist";
		private final String kTrack = "track";
		private final String kId = "id";
		private final String kTitle = "title";
		private final String kArtist = "artist";
		private final String kAlbum = "album";
		private final String kMp3url = "mp3url";
		private final String kAacUrl = "aacurl";
		private final String kOggurl = "oggurl";
		private final String kImgUrl = "img";
		private final String kLike = "like";
		private final String kDesc = "desc";
		private final String kVisbin= "visbin";
		private final String kRecommendOption = "recommend_option";
	
		/**
		 * Track under construction; created on each track start and appended to mList on its end.
		 */
		private Track mTrackTemp;
		XmlStationTracks() {	}
		
		@Override
		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement("yunfm");
			Element elementTracklist = root.getChild(kTrackList);
			
			elementTracklist.getChild(kRecommendOption).
			setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// Stored on the outer task so callers can read the server's recommend option
					// after the run.
					mCommendResult = Integer.valueOf(body);
				}
			});
			
			Element elementTrack = elementTracklist.getChild(kTrack);
			elementTrack.setStartElementListener(new StartElementListener() {

				@Override
				public void start(Attributes attributes) {
					mTrackTemp = new Track();			
				}
			});
			elementTrack.setEndElementListener(new EndElementListener() {

				@Override
				public void end() {
					mList.add(mTrackTemp);
				}
			});
			elementTrack.getChild(kId).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mTrackTemp.mId = body;
				}
			});
			elementTrack.getChild(kTitle).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mTrackTemp.mTitle = body;
				}
			});
			elementTrack.getChild(kAlbum).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mTrackTemp.mAlbum = body;
				}
			});
			elementTrack.getChild(kArtist).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mTrackTemp.mArtist = body;
				}
			});

			// Below Froyo (API 8) the mp3url element is read, otherwise aacurl; either way the
			// text lands in mMp3url and the other element is ignored.
			String urlType = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? kMp3url : kAacUrl;
			elementTrack.getChild(urlType).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mTrackTemp.mMp3url = body;
				}
			});

			elementTrack.getChild(kOggurl).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mTrackTemp.mOggurl = body;
				}
			});
			
			elementTrack.getChild(kImgUrl).setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mTrackTemp.mImgUrl = body;
				}
			});
			
			elementTrack.getChild(kLike).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// Only the exact text "1" marks a track as liked; "0", "true" or an empty body
					// all give false.
					if(body.equals("1"))
						mTrackTemp.mIsLike = true;
					else
						mTrackTemp.mIsLike = false;
				}
			});
			elementTrack.getChild(kDesc).setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mTrackTemp.mDesc = body;
				}
			});
			
			elementTrack.getChild("lrctxt").setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mTrackTemp.mLrc = body;
				}
			});
			
			elementTrack.getChild(kVisbin).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mTrackTemp.mVisbinUrl = body;
				}
			});
			return root.getContentHandler();
		}
	}
}
