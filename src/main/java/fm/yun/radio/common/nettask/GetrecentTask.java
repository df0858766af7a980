/*
 * Fetches friends' recently created stations since the last stored update time and merges them
 * with a locally cached list. The XmlGetrecent handler walks yunfm/getrecent, where station items
 * are nested in user items, stamping each station with its enclosing user's nickname, photo and
 * md5. In the connectServiceSuccess override, after the superclass version runs, a non-empty reply
 * advances the stored update time, merges in the cached stations, sorts, trims to 30 and saves.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class GetrecentTask extends AsyncNetworkTask{
	/**
	 * Static, so it is shared by every instance; this class only ever sets it to true.
	 */
	public static boolean sUpdateAlert = false;
	/**
	 * Passed in the request parameters; when true, a successful fetch does not raise sUpdateAlert.
	 */
	boolean mNeedDetail = false;
	public GetrecentTask(Context ctx, boolean needDetail) {
		super(ctx);
		mNeedDetail = needDetail;
	}
	public GetrecentTask(Context ctx) {
		this(ctx,false);
	}
	public static class RecentStation implements Serializable{
		public String mId = "";
		public String mAlias = "";
		public String mMsg = "";
		public String mStationPhoto = "";
		public String mCreateTime = "";
		public String mNickname = "";
		public String mUserphoto = ""; 
		public String mUserMd5 = "";
	}
	public static class RecentStations  implements Serializable{
		public ArrayList<RecentStation> mStations 
			= new ArrayList<RecentStation>();
	}
	/**
	 * Holds the fields of the useritem currently open so each nested station can copy them when it
	 * ends.
	 */
	private class User {
		String mNickeName = "";
		String mMd5 = "";
		String mPhoto = "";
	}
	protected RecentStations mResult = new RecentStations();
	RecentStation mTempStation;
	User mTempUser;
	/**
	 * Both captured when the task is constructed, not when the request runs; mLastTime is the time
	 * stored after the previous non-empty update and is sent with the request.
	 */
	long mCurrentTime = Calendar.getInstance().getTimeInMillis();
	long mLastTime = UserInfo.getUpdateRecentTime(mContext);
	/**
	 * Server time in milliseconds, set by the time listener.
	 */
	long mServiceUpdateTime;
	@Override
	protected Void doInBackground(Void... params) {
		XmlGetrecent xmlData = new XmlGetrecent();
		connectNetworkPost(xmlData, CommonModule.getHttpGetrecent(), 
				CommonModule.getHttpGetrecentParams(mLastTime, mNeedDetail));
		// mErrorCode here is whatever the status listener parsed, or its earlier value if no
		// status arrived.
		if(mErrorCode == 0 && !mNeedDetail) {
			sUpdateAlert = true;
		}
		return null;
	}
	
	@Override
	protected boolean connectServiceSuccess() {
		boolean ret = super.connectServiceSuccess();
		// Empty replies change neither the stored time nor mResult. Example: with the clock at
		// 5,000 ms and a server time of 6 (6,000 ms), 6,000 is stored.
		if(mResult.mStations.size() >0 ){
			UserInfo.setUpdateRecentTime(mContext, 
					Math.max(mCurrentTime, mServiceUpdateTime));
			mResult = saveRecent(mResult);
		}
		return ret;
	}
	
	/**
	 * Appends the cached stations after the new ones, then sorts and trims the combined list;
	 * entries present in both are not merged.
	 */
	RecentStations saveRecent(RecentStations stations) {
		RecentStations loacalStations = UserInfo.loadFriendsRecent(mContext);
		if (loacalStations != null) {
			stations.mStations.addAll(loacalStations.mStations);
		}
		return sortStationsFromData(stations);
	}
	
	// Newest first, keep at most 30 entries, then persist
	private RecentStations sortStationsFromData(RecentStations data) {
		Comparator<RecentStation> comparator = 
				new Comparator<RecentStation>(){
			@Override
			public int compare(RecentStation lhs, RecentStation rhs) {
				String time1 = lhs.mCreateTime;
				String time2 = rhs.mCreateTime;
				// Compares rhs to lhs, reversing natural String order, so larger createtime
				// strings sort first; the comparison is textual.
				return time2.compareTo(time1);
			}
		};
		Collections.sort(data.mStations, comparator);
		// Removing index 30 each pass drops the tail after sorting; with 45 stations, 15 removals
		// leave the first 30.
		while (data.mStations.size()> 30) {
			data.mStations.remove(30);
		}
		if(data.mStations.size() > 0)
			UserInfo.saveFriendsRecent(mContext, data);
		return data;
	}

	class XmlGetrecent implements XmlDataBase<RecentStations> {
		@Override
		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement("yunfm");
			Element recent = root.getChild("getrecent");
			recent.getChild("status").setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mErrorCode = Integer.valueOf(body);
						}
					});
			
			recent.getChild("time").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							// The reply's time is in seconds; for example, 1500 becomes 1,500,000
							// ms.
							mServiceUpdateTime = Long.valueOf(body) * 1000L;
						}
					});
			
			Element user = recent.getChild("useritem");
			user.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) { 
					mTempUser = new User();
				}
				// Nothing happens at useritem end; mTempUser stays until the next useritem
				// replaces it.
				@Override
				public void end() { }
			});
			user.getChild("nickname").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempUser.mNickeName = body;
						}
					});
			user.getChild("userid_md5").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempUser.mMd5 = body;
						}
					});
			user.getChild("usrphoto").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempUser.mPhoto = body;
						}
					});
				
			Element station = user.getChild("stationitem");
			station.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) { 
					mTempStation = new RecentStation();
				}
				@Override
				public void end() {
					// User fields reach a station only if the useritem's nickname, userid_md5 and
					// usrphoto elements came before this stationitem closed; ones that come later
					// are not copied.
					mTempStation.mNickname = mTempUser.mNickeName;
					mTempStation.mUserphoto = mTempUser.mPhoto;
					mTempStation.mUserMd5 = mTempUser.mMd5;
					mResult.mStations.add(mTempStation);
				}
			});
			
			station.getChild("id").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempStation.mId = body;
							}
					});
			station.getChild("alias").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempStation.mAlias = body;
						}
					});
			station.getChild("msg").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempStation.mMsg = body;
						}
					});
			
			station.getChild("stationphoto").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempStation.mStationPhoto = body;
						}
					});
			
			station.getChild("createtime").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempStation.mCreateTime = body;
						}
					});	
			return root.getContentHandler();
		}
	}
}
