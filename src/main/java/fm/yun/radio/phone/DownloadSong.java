/*
 * Keeps a local copy of the user's liked tracks. start fetches the liked list through
 * GetLikedRadioTrack, which trims it to 50, saves it, sweeps stale files and then downloads each
 * track's mp3, visbin and image one track at a time, each DownloadSongCache starting the next in
 * onPostExecute. cacheType from UserInfo sets the rule: 0 needs login and wifi, 1 login and any
 * network, and any other value clears the saved list and the cached files. Files sit under the
 * app's external files dir in folders named after SongContentType values. One shared instance
 * comes from getInstance, and stop cancels whichever task is running.
 */
package fm.yun.radio.phone;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import fm.yun.radio.common.Track;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.GetStationTracks;
import fm.yun.radio.common.nettask.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DownloadSong {
	private ArrayList<Track> mLikedTracks = new ArrayList<Track>();
	private GetLikedRadioTrack mUpdateLikedTracksTask;
	private Context mContext;
	private DownloadSongCache mDownloadSongCacheTask;
	int mPos = 0;
	
	private static DownloadSong mDownloadSong;
	
	/**
	 * The Context passed on the first call is the one kept for every later caller.
	 */
	public static DownloadSong getInstance(Context context) {
		if (mDownloadSong == null) {
			mDownloadSong =  new DownloadSong(context);
		}
		
		return mDownloadSong;
	}
	
	private DownloadSong(Context context) {
		mContext = context;
	}
	
	public void start() {
		cacheType = UserInfo.getCacheLikedSong(mContext);
		if(cacheType == 0 || cacheType == 1){
			if(isEnvironmentGood()){
				mUpdateLikedTracksTask = new GetLikedRadioTrack(mContext,
						"-1", "红心", 0);
				mUpdateLikedTracksTask.execute();
			}
		}else{
			// Caching is off: the saved list is emptied before cleanCache, so if cleanCache reads
			// this list back no name is kept and every song and visbin file is deleted.
			UserInfo.saveLikeSongContentCache(mContext, new ArrayList<Track>());
			cleanCache();
		}
	}
	
	public void stop() {
		// Clearing the fields lets a later start build fresh tasks; cancelling also ends the
		// download chain, since a cancelled AsyncTask does not run onPostExecute.
		if (mUpdateLikedTracksTask != null  && !mUpdateLikedTracksTask.isCancelled()){
			mUpdateLikedTracksTask.cancel(true);
			mUpdateLikedTracksTask = null;
		}
		if (mDownloadSongCacheTask != null && !mDownloadSongCacheTask.isCancelled()) {
			mDownloadSongCacheTask.cancel(true);
			mDownloadSongCacheTask = null;
		}
		
	}
	
	/**
	 * Returns a path only when the file already exists, otherwise null; a null or empty url also
	 * gives null. For type Song the path is root + "Song/" + the file name taken from the url.
	 */
	public String getCachePath(String url,SongContentType type) {
		String cachePath = null;
		if (url != null && url.length() != 0) {
			String fileName = CommonModulePhone.getFileNameFromUrl(url);
			String dest = getRootDir() + type + "/" + fileName; 
			File f = new File (dest);
			if (f.exists()) {
				cachePath = dest;
			}
		}
		return cachePath;
	}
	
	/**
	 * 清理没用的缓存
	 */
	private void cleanCache() {
		if (!CommonModulePhone.isSdcardExist()) {
			return;
		}
		ArrayList<Track> songContextCaches = UserInfo.loadLikeSongContextCache(mContext);
		if (songContextCaches == null) {
			songContextCaches = new ArrayList<Track>();
		}
		// Holds bare file names, not paths, of every liked mp3 and visbin; only the Song and
		// Visbin folders are swept against it.
		Set<String> needSong = new HashSet<String>();
		String cacheFileName;
		for(Track itme:songContextCaches){
			cacheFileName = CommonModulePhone.getFileNameFromUrl(itme.mMp3url);
			needSong.add(cacheFileName);
			cacheFileName = CommonModulePhone.getFileNameFromUrl(itme.mVisbinUrl);
			needSong.add(cacheFileName);
		}
		delSdCache(needSong, SongContentType.Song);
		delSdCache(needSong, SongContentType.Visbin);
	}

	/**
	 * 删除指定sd卡指定目录中没有在set中的文件 
	 * @param set
	 * @param type
	 */
	private void delSdCache(Set<String> set,SongContentType type) {
		String dir = getRootDir() + type.toString();
		File f = new File(dir);
		if (f.exists()) {
			// Any file in the folder whose name is not in the set is deleted.
			String[] sdSongNames = f.list();
			for (String fileName:sdSongNames) {
				if (!set.contains(fileName)) {
					f = new File(dir,fileName);
					f.delete();
				}
			}
		} else {
			// A missing folder is created so later downloads have a place to write.
			f.mkdirs();
		}
	}
	
	private String getRootDir() {
		return mContext.getExternalFilesDir(null) + "/";
	}
	
	int cacheType; 
	/**
	 * Downloads one track's three files off the UI thread, then starts the next track.
	 */
	private class DownloadSongCache extends AsyncTask<Void,Void,Void>{
		Track mSongContentCache;
		String mRootDir;
		public DownloadSongCache (Context context,Track songContentCache) {
			// The inner class has no mContext of its own, so this assigns the outer DownloadSong's
			// field.
			mContext = context;
			 mSongContentCache = songContentCache;
			 // The root dir is read once here, on the thread that builds the task.
			 mRootDir = getRootDir();
		}
		
		@Override
		protected Void doInBackground(Void... urls) {
			download(mSongContentCache.mMp3url, mRootDir + SongContentType.Song);
			download(mSongContentCache.mVisbinUrl, mRootDir + SongContentType.Visbin);
			download(mSongContentCache.mImgUrl, mRootDir + ImageManager.ImageDir.StationBig);
			return null;
		}
		
		// 根据url 下载文件缓存
		private void download(String url, String dstDir) {
			Log.d("", "caeee start" + mSongContentCache);
			if (url == null || url.length() == 0 
					|| dstDir == null || dstDir.length() == 0) {
				return;
			}
			InputStream input = null;
			FileOutputStream output = null;
			File file = null;
			try {
				// Each non-empty url waits five seconds first, so a track with all three urls
				// takes at least fifteen seconds.
				Thread.sleep(5000);//延迟下载
				File f = new File(dstDir);
				if (!f.exists()) {
					f.mkdirs();
				}
				file = new File(dstDir,CommonModulePhone.getFileNameFromUrl(url));
				URL songUrl = new URL(url);
				input = songUrl.openStream();
				// A file already on disk is left as it is and not downloaded again, though the
				// stream has already been opened.
				if (!file.exists()) {
					file.createNewFile();
					output = new FileOutputStream(file.getPath());
					byte data[] = new byte[32768];
					int count;

					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					output = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A file cut short is not kept, or it would pass for a cached song.
				if (output != null) {
					file.delete();
				}
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
		@Override
		protected void onPostExecute(Void results) {
			// Chains to the next liked track once all three downloads have finished.
			downloadNextTrack();
		}
	}

	/**
	 * Starts from the first track, and only when the list is non-empty and the network rule for
	 * cacheType holds.
	 */
	private void downloadFirstTrack() {
		mPos = 0;
		if (mLikedTracks.size() > 0) {
			if (isEnvironmentGood()) {
				mDownloadSongCacheTask = new DownloadSongCache(mContext,
						mLikedTracks.get(mPos));
				mDownloadSongCacheTask.execute();
			}
		}
	}

	private void downloadNextTrack() {
		// With 3 tracks, finishing index 2 makes mPos 3, which wraps to 0 and ends the chain
		// without restarting it; a failed network check also ends it at that track.
		mPos++;
		if (mPos >= mLikedTracks.size()) {
			mPos = 0;
		} else {
			if (isEnvironmentGood()) {
				mDownloadSongCacheTask = new DownloadSongCache(mContext,
						mLikedTracks.get(mPos));
				mDownloadSongCacheTask.execute();
			}
		}
	}

	private boolean isEnvironmentGood(){
		boolean isEnv = false;
		if(cacheType == 2){
			isEnv = false;
		}else if(cacheType == 0 ){
			if(CommonModulePhone.isLogining() && CommonModulePhone.isWifiNetworkAvailable(mContext)){
				isEnv = true;
			}			
		}else if(cacheType == 1){
			if(CommonModulePhone.isLogining() && CommonModulePhone.isNetworkAvailable(mContext)){
				isEnv = true;
			}
		}
		return isEnv;
	}
	
	public enum SongContentType{
		Song,
		Visbin,
	}

	/**
	 * Fetches the liked list and, on success, starts the cache sweep and the download chain.
	 */
	class GetLikedRadioTrack extends GetStationTracks{            
		public GetLikedRadioTrack(Context ctx, String stationId, String stationName, 
				int noCommend) {
			super(ctx, stationId, stationName, noCommend);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (connectServiceSuccess()) {
				// subList(...).clear() trims mList in place; 80 tracks leave indexes 0 to 49.
				if(mList.size()>50){
					mList.subList(50, mList.size()).clear();
				}
				// Saved before cleanCache, which loads the saved cache to decide which files to
				// keep.
				UserInfo.saveLikeSongContentCache(mContext, mList);
				mLikedTracks = mList;
				cleanCache();
				downloadFirstTrack();
			}
		}

	}
}
