package fm.yun.radio.common;

import android.util.Pair;

/**
 * Singleton that forwards to the MusicPlayServiceBase given to setService and returns fixed
 * fallback values while none is set.
 */
public class MusicUtils {
	
	private static MusicUtils sMusicUtils;
	private MusicPlayServiceBase mBinder;

	private MusicUtils() {
	}

	public static MusicUtils getInstance(){
		if(sMusicUtils == null){
			sMusicUtils = new MusicUtils();
		}
		return sMusicUtils;
	}
	
	/**
	 * Clears only the static reference, so the next getInstance builds a fresh instance with no
	 * service; an instance a caller still holds keeps its mBinder.
	 */
	public void release(){
		if(sMusicUtils != null){
			sMusicUtils = null;
		}
	}
	
	public boolean isServiceLunch(){
		return mBinder != null;
	}
	
	public void setService(MusicPlayServiceBase binder) {
		mBinder = binder;
	}
	
	public boolean isPlaying() {
		return mBinder != null && mBinder.getPlayState() == MusicPlayServiceBase.PlayState.PLAYING;
	}
	
	public MusicPlayServiceBase.PlayState getPlayState(){
		return mBinder == null?MusicPlayServiceBase.PlayState.NONE:mBinder.getPlayState();
	}

	/**
	 * True only while a service is set and its state is anything other than NONE.
	 */
	public boolean canNotBackAndExit() {
		return mBinder == null ? false : mBinder.getPlayState() != MusicPlayServiceBase.PlayState.NONE;
	}

	public int getPlayingDuration() {
		return mBinder == null ? 0 : mBinder.getPlayingDuration();
	}
	
	public int getPlayingCurrent() {
		return mBinder == null ? 0 : mBinder.gePlayingCurrent();
	}
	
	public void setState(MusicPlayServiceBase.PlayState state){
		if(mBinder != null){
			mBinder.setState(state);
		}
	}
	
	/**
	 * Without a service each call returns a new empty Track rather than null.
	 */
	public Track getMusicInfo(){
		return mBinder == null ? new Track() : mBinder.getMusicInfo();
	}
	
	public StationInfo.TrackPart getTrackPart(int i){
		return mBinder == null ? null : mBinder.getTrackPart(i);
	}
	
	/**
	 * With no service both bound checks answer true.
	 */
	public boolean isLeftBound(){
		return mBinder == null ? true : mBinder.isLeftBound();
	}
	
	public boolean isRightBound(){
		return mBinder == null ? true : mBinder.isRightBound();
	}
	
	public Pair<String, String> getLocation(){
		return mBinder == null ? new Pair<String, String>("","") : mBinder.getLocation();
	}
	
	public Track[] getStationItemDisplay(){
		return mBinder == null ? null : mBinder.getStationItemDisplay();
	}
	
	public byte[] getRadioVisbin(){
		return mBinder == null ? null : mBinder.getRadioVisbin();
	}
	
	public String getMusicStationName(){
		return mBinder == null ? "" : mBinder.getMusicStationName();
	}
	
	public String getMusicStatioinId(){
		return mBinder == null ? "" : mBinder.getMusicStatioinId();
	}
}
