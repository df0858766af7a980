/*
 * Process-wide, lazily created holder that forwards player queries to whichever
 * MusicPlayServiceBase was last passed to setService. MediaButtonIntentReceiver, for example,
 * reads isPlaying through it. While no service is set, every query returns a fixed default instead
 * of touching a service: state NONE, zero times, empty strings, a new empty Track, a pair of empty
 * strings, null arrays, and true for both bounds. The service has to register itself before
 * callers get live values.
 */
package fm.yun.radio.common;

import android.util.Pair;

public class MusicUtils {
	
	/**
	 * Shared instance. It is null until the first getInstance call, and null again after release.
	 */
	private static MusicUtils sMusicUtils;
	/**
	 * Service that every query below reads. Each method checks this field for null first.
	 */
	private MusicPlayServiceBase mService;

	private MusicUtils() {
	}

	/**
	 * Creates the instance on first use and then hands back that same object until release clears
	 * it.
	 */
	public static MusicUtils getInstance(){
		if(sMusicUtils == null){
			sMusicUtils = new MusicUtils();
		}
		return sMusicUtils;
	}
	
	/**
	 * Clears only the static reference, so the next getInstance builds a fresh instance with no
	 * service; an instance a caller still holds keeps its mService.
	 */
	public void release(){
		if(sMusicUtils != null){
			sMusicUtils = null;
		}
	}
	
	public boolean isServiceLunch(){
		return mService != null;
	}
	
	public void setService(MusicPlayServiceBase service) {
		mService = service;
	}
	
	public boolean isPlaying() {
		return mService != null && mService.getPlayState() == MusicPlayServiceBase.PlayState.PLAYING;
	}
	
	public MusicPlayServiceBase.PlayState getPlayState(){
		return mService == null?MusicPlayServiceBase.PlayState.NONE:mService.getPlayState();
	}

	/**
	 * False whenever no service is set. Otherwise it is true for any state other than NONE.
	 */
	public boolean canNotBackAndExit() {
		return mService == null ? false : mService.getPlayState() != MusicPlayServiceBase.PlayState.NONE;
	}

	public int getPlayingDuration() {
		return mService == null ? 0 : mService.getPlayingDuration();
	}
	
	public int getPlayingCurrent() {
		return mService == null ? 0 : mService.gePlayingCurrent();
	}
	
	public void setState(MusicPlayServiceBase.PlayState state){
		if(mService != null){
			mService.setState(state);
		}
	}
	
	public Track getMusicInfo(){
		return mService == null ? new Track() : mService.getMusicInfo();
	}
	
	public StationInfo.TrackPart getTrackPart(int i){
		return mService == null ? null : mService.getTrackPart(i);
	}
	
	/**
	 * With no service both ends count as reached, so left and right both report true.
	 */
	public boolean isLeftBound(){
		return mService == null ? true : mService.isLeftBound();
	}
	
	public boolean isRightBound(){
		return mService == null ? true : mService.isRightBound();
	}
	
	public Pair<String, String> getLocation(){
		return mService == null ? new Pair<String, String>("","") : mService.getLocation();
	}
	
	public Track[] getStationItemDisplay(){
		return mService == null ? null : mService.getStationItemDisplay();
	}
	
	public byte[] getRadioVisbin(){
		return mService == null ? null : mService.getRadioVisbin();
	}
	
	public String getMusicStationName(){
		return mService == null ? "" : mService.getMusicStationName();
	}
	
	public String getMusicStatioinId(){
		return mService == null ? "" : mService.getMusicStatioinId();
	}
}
