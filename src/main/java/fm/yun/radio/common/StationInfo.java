/*
 * Holds one station's track list with two indexes into it. mPlayingPos is the track being played.
 * mImagePos is the track being viewed: getTrackPart steps it relative to where it is, and getTrack
 * or moveToNext snaps it back to the playing track. The bound checks keep viewing within two
 * tracks before and three after the playing one. isAllPlayFinish signals when few tracks remain,
 * and addTrackList can then append more.
 */
package fm.yun.radio.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StationInfo {
	
	/**
	 * Limits on how far the viewed track may sit before or after the playing one.
	 */
	private static final int BOUND_LEFT = 2;
	private static final int BOUND_RIGHT = 3;
	private static final int CACH_BOUND = 5;

	public static class TrackPart {
		public int mPos = 0;
		public String mArtist = "";
		public String mTitle = "";
		public String mDesc = ""; 

		public TrackPart(int pos, String artist, String title, String desc) {
			mPos = pos;
			mArtist = artist;
			mTitle = title;
			mDesc = desc;
		}
	}

	public static class DownloadInfo{
		public int mPos;
		public String mImgUrl;
		public String mVisbinUrl;
		public DownloadInfo(int pos, String img, String visbin) {
			mPos = pos;
			mImgUrl = img;
			mVisbinUrl = visbin;
		}
	}

	private String mId = "";
	private String mName = "";
	private int mPlayingPos = 0;

	private int mImagePos = 0;

	private int mCache = -1;

	private List<Track> mListTrack = new ArrayList<Track>();
	
	private byte[] mVisbin;

	public StationInfo() {
	}
	
	public StationInfo(String staId, String name, List<Track> tracks) {
		mId = staId;
		mName = name;
		mPlayingPos = 0;
		mImagePos = 0;
		mCache = -1;
		mListTrack = tracks;
	}
	
	/**
	 * Appends into the list this object holds. After the three-argument constructor, that list is
	 * the caller's own.
	 */
	public void addTrackList(StationInfo station){
		this.mListTrack.addAll(station.mListTrack);
	}
	
	public void setVisbin(byte[] bytes) {
		mVisbin = bytes;
	}

	public byte[] getVisbin() {
		return mVisbin;
	}
	
	public String getId(){
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	private boolean inBound(int pos){
		// Clamps the window from mCache-2 to mCache+3 to valid indexes. For example, mCache 1 with
		// 4 tracks gives 0 to 3.
		int left = mCache - BOUND_LEFT;
		if(left < 0){
			left = 0;
		}
		
		int right = mCache + BOUND_RIGHT;
		if(right > mListTrack.size() - 1){
			right = mListTrack.size() - 1;
		}
		return (left <= pos && pos <= right);
	}
	
	public String[] getNeedCach(){
		// image URLs of up to three tracks starting at the playing one
		int size = (mListTrack.size() - mPlayingPos < 3)?(mListTrack.size() - mPlayingPos):3;
		// At the end of the list size is 0, and the method returns a one-element array with a
		// blank entry instead of an empty array.
		String[] cachs = (size == 0)?new String[]{""}:new String[size];
		for (int i = 0; i < size; ++i) {
			cachs[i] = mListTrack.get(mPlayingPos + i).mImgUrl;
		}
		return cachs;
	}
	
	public boolean cacheGreateThanPlaying(){
		// True when mCache is the last index or lies ahead of the playing track.
		return mCache == mListTrack.size() -1 || mPlayingPos < mCache;
	}
	
	public boolean cacheEqualPlaying(){
		return (mPlayingPos == mCache);
	}
	
	public int getPlayingPos(){
		return mPlayingPos;
	}
	
	public boolean hasNoTraack(){
		return mListTrack.isEmpty();
	}
	
	/**
	 * Throws only on an empty list. There is no upper check, so getTrack falls back to a new empty
	 * Track once the index passes the end.
	 */
	public void moveToNext(){
		if(mListTrack.size() == 0){
			throw new IndexOutOfBoundsException();
		}
		mPlayingPos ++;
		mImagePos = mPlayingPos;
		if(isAllPlayFinish()){
			Log.e("StationInfo", mPlayingPos + " - " + mListTrack.size());
		}
	}
	
	public boolean isAllPlayFinish(){
		// For example, with 20 tracks this is true from index 15, when five tracks remain counting
		// the current one.
		return mPlayingPos >= mListTrack.size() - CACH_BOUND;
	}
		
	public boolean isLeftBound(){
		// For example, playing 5 and viewing 3 gives 2, the limit. Viewing index 0 also counts as
		// the edge.
		return (mPlayingPos - mImagePos>= BOUND_LEFT) || (mImagePos == 0);
	}
	
	public boolean isRightBound(){
		// For example, playing 5 and viewing 8 gives 3. The last index also counts as the edge.
		return (mImagePos - mPlayingPos >= BOUND_RIGHT) || (mImagePos == mListTrack.size() -1);
	}
	
	public Track getTrack(){
		Track track;
		if(mPlayingPos < mListTrack.size() && mPlayingPos >= 0){
			mImagePos = mPlayingPos;
			track = mListTrack.get(mPlayingPos);
		}else{
			track = new Track();
		}
		return track;
	}
	
	/**
	 * Returns up to two tracks before and three after the playing one, in list order. For example,
	 * with 10 tracks, playing 4 gives indexes 2 to 7, playing 0 gives 0 to 3, and playing 8 gives
	 * 6 to 9.
	 */
	public Track[] getStationItemDisplay(){
		if(mListTrack != null && !mListTrack.isEmpty()){
			int afterCount = (mListTrack.size() - mPlayingPos - 1 >= 3)?3:mListTrack.size() - mPlayingPos - 1;
			Track[] tracks;
			int tempIndex = 0;
			if(mPlayingPos == 0){
				tracks = new Track[afterCount + 1];
			}else if(mPlayingPos == 1){
				tracks = new Track[afterCount + 2];
				tempIndex ++;
				tracks[0] = mListTrack.get(mPlayingPos - 1);
			}else{
				tracks = new Track[afterCount + 3];
				for(tempIndex = 0; tempIndex < 2; ++tempIndex){
					tracks[tempIndex] = mListTrack.get(mPlayingPos + tempIndex - 2);
				}
			}
			
			for(int i = 0; i < afterCount + 1; ++i){
				tracks[tempIndex++] = mListTrack.get(mPlayingPos + i);
			}
			return tracks;
		}
		
		return null;
	}
	
	/**
	 * Moves the view by i from where it currently is. The result's mPos is relative to the playing
	 * track: playing 4, viewing 4, i=-1 gives index 3 and mPos -1. Out of range, the view stays
	 * put and null is returned.
	 */
	public TrackPart getTrackPart(int i){
		int pos = mImagePos + i;
		TrackPart part;
		if(pos < mListTrack.size() && pos >= 0){
			mImagePos = pos;
			Track t = mListTrack.get(mImagePos);
			part = new TrackPart(mImagePos - mPlayingPos, t.mArtist, t.mTitle, t.mDesc);
		}else{
			part = null;
		}
		return part;
	}
}
