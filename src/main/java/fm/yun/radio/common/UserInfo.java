/*
 * Stores and retrieves the app's per-user state. Small values (login, tokens, flags, timestamps
 * and settings) go into one private SharedPreferences file through the getData, getDataLong,
 * setData and delData helpers, each of which commits synchronously. Larger objects (account info,
 * recent stations, recommendations, liked tracks and the station tree) are written with Java
 * serialization to files in the app's files directory. Loaders return a default, an empty list or
 * null when a file is missing or unreadable. getName and getCode first run upgradeNameAndCode, so
 * legacy plain-text credentials are moved to the encrypted keys before any read.
 */
package fm.yun.radio.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import fm.yun.radio.common.nettask.DownloadRecommendTask;
import fm.yun.radio.common.nettask.DownloadStationTreeTask;
import fm.yun.radio.common.nettask.GetrecentTask;
import fm.yun.radio.common.nettask.GetuserinfoTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class UserInfo {
	/**
	 * Name of the single SharedPreferences file that every preference-based method in this class
	 * reads and writes, always opened with MODE_PRIVATE.
	 */
	private final static String SAVE_USER_INFO = "user_data";
	private final static String KEY_ENCRYPT_NAME = "encrypt_name";
	private final static String KEY_ENCRYPT_CODE = "encrypt_code";

	// 兼容旧版本
	private final static String KEY_NAME = "name";
	/**
	 * Legacy keys are read only by upgradeNameAndCode, which copies their values to the encrypted
	 * keys and then removes them.
	 */
	private final static String KEY_CODE = "code";

	private final static String KEY_SHARE_NAME = "share_name";
	private final static String KEY_SHARE_EMAIL = "share_email";
	private final static String KEY_SHARE_RECV_NAME = "share_friend_name";
	private final static String KEY_WEIBO = "key_weibo";
	private final static String KEY_SINA_TOKEN = "token";
	private final static String KEY_SINA_EXPIRESTIME = "expiresTime";
	private final static String KEY_FEEDBACK = "key_feedback";
	private final static String KEY_HELP_EXPLAIN = "help_my_ explain";
	private final static String KEY_LASTPLAY_NAME = "last_name";
	private final static String KEY_LASTPLAY_ID = "last_id";
	private final static String KEY_UUID = "key_uuid";

	private final static String KEY_TIMEER_CLOSE = "key_timer_close";
	private final static String KEY_PUSH_TIME = "KEY_PUSH_TIME";
	private final static String KEY_RENREN_LOGINED = "renren_logined";
	private final static String KEY_SESSION_ID = "session_id";
	/**
	 * Read through getMyStationMaxCount, which turns a missing or zero value into 100.
	 */
	private final static String KEY_MY_STATION_MAX_COUNT = "KEY_STATION_COUNT_MAX"; // 用户
																					// 自建地址的最大数量
	private final static String KEY_QQ_TOKEN = "KEY_QQ_TOKEN";
	private final static String KEY_LAST_LIKE = "KEY_LAST_LIKE";
	private final static String KEY_SETTING_SWITCH_PUSH = "KEY_SETTING_SWITCH_PUSH";
	private final static String KEY_SETTING_SWITCH_CIRCLE_RING = "KEY_SETTING_SWITCH_CIRCLE_RING";
	private final static String KEY_NEED_UPDATE_FRIENDS = "KEY_NEED_UPDATE_FRIENDS";
	private final static String KEY_NEED_UPDATE_RECENT = "KEY_NEED_UPDATE_RECENT";
	private final static String KEY_CACHE_LIKED_SONG = "KEY_CACHE_LIKED_SONG";
	private final static String KEY_PUBLIC_FRAGMENT_SELECT = "KEY_PUBLIC_FRAGMENT_SELECT";
	private final static String KEY_UPDATE_RECENT = "KEY_UPDATE_RECENT";
	/**
	 * The names from here down are file names resolved against context.getFilesDir(), not
	 * preference keys; each holds one serialized object.
	 */
	private static final String LIKE_SONG_CONTENT_CACHE = "LIKE_SONG_CONTENT_CACHE";
	private static final String STATION_TREE = "STATION_TREE";
	private static final String USERINFO_FILE_LAST_RECENT = "USERINFO_FILE_LAST_RECENT_V1";

	private static final String FILE_ACCOUNT = "account_info";
	private static final String RECOMMEND_LIST = "recommend_list";

	private static String getData(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
				Context.MODE_PRIVATE);
		// Missing keys read as the empty string, so callers test length() or equals("") rather
		// than null.
		return sp.getString(key, "");
	}

	private static long getDataLong(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
				Context.MODE_PRIVATE);
		// Missing keys read as 0, which the flag and count getters below treat as their default
		// state.
		return sp.getLong(key, 0);
	}

	private static void setData(Context context, String key, long data) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, data);
		// commit() writes synchronously before returning, so a get right after a set sees the new
		// value.
		editor.commit();
	}

	private static void setData(Context context, String key, String data) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, data);
		editor.commit();
	}

	/**
	 * Writes both pairs in one editor and one commit, so the two values are saved together.
	 */
	private static void setData(Context context, String key, String data,
			String key2, String data2) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, data);
		editor.putString(key2, data2);
		editor.commit();
	}

	private static void delData(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}

	public static void setNameAndCode(Context context, String name, String code) {
		try {
			// If encrypt throws, any value not yet replaced is stored exactly as it was passed in.
			name = AESEncryptor.encrypt(name);
			code = AESEncryptor.encrypt(code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setData(context, UserInfo.KEY_ENCRYPT_NAME, name,
				UserInfo.KEY_ENCRYPT_CODE, code);
	}

	// 升级保存的用户名与密码
	// 目的：将旧版本中采用非加密保存的用户名与密码改为加密后保存
	public static void upgradeNameAndCode(Context context) {
		// Migration runs only when a legacy code exists; the legacy name is copied even when it is
		// empty.
		String code = getData(context, KEY_CODE);
		if (code.length() != 0) {
			String name = getData(context, KEY_NAME);
			// The values are re-saved through setNameAndCode so they are encrypted before the
			// legacy keys are removed.
			setNameAndCode(context, name, code);

			// remove
			SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(KEY_NAME);
			editor.remove(KEY_CODE);
			editor.commit();
		}
	}

	public static String getName(Context context) {
		// Migrates legacy credentials first, so a value saved by an older build is still found
		// under the encrypted key.
		upgradeNameAndCode(context);

		String data = getData(context, KEY_ENCRYPT_NAME);
		// An empty stored value is returned as is and skips decryption; if decrypt throws, the
		// stored ciphertext is returned unchanged.
		if (data.length() > 0) {
			try {
				data = AESEncryptor.decrypt(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	public static String getCode(Context context) {
		upgradeNameAndCode(context);
		String data = getData(context, KEY_ENCRYPT_CODE);
		if (data.length() > 0) {
			try {
				data = AESEncryptor.decrypt(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Clears the login-bound preference keys and deletes the account, recent-stations and
	 * liked-song files. The encrypted name, the UUID, share fields, tokens other than QQ, and the
	 * settings switches are left in place.
	 */
	public static void deleteUserInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(KEY_ENCRYPT_CODE);
		editor.remove(KEY_FEEDBACK);
		editor.remove(KEY_LASTPLAY_ID);
		editor.remove(KEY_LASTPLAY_NAME);
		editor.remove(KEY_UPDATE_RECENT);
		editor.remove(KEY_SESSION_ID);
		editor.remove(KEY_MY_STATION_MAX_COUNT);
		editor.remove(KEY_QQ_TOKEN);
		editor.remove(KEY_LAST_LIKE);
		editor.commit();

		delFile(context, FILE_ACCOUNT);
		delFile(context, USERINFO_FILE_LAST_RECENT);
		delFile(context, LIKE_SONG_CONTENT_CACHE);
	}

	/**
	 * Zeroing the update time and deleting the cached file together means the next
	 * loadFriendsRecent returns an empty RecentStations object.
	 */
	public static void resetLastRecent(Context context) {
		setUpdateRecentTime(context, 0);
		delFile(context, USERINFO_FILE_LAST_RECENT);
	}

	private static void delFile(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	public static void setLastLike(Context context, String id, String unid) {
		// Joins the two values with '#'; for example id "12" and unid "ab" are stored as "12#ab".
		String data = id + "#" + unid;
		setData(context, KEY_LAST_LIKE, data);
	}

	public static String[] getLastlike(Context context) {
		String data = getData(context, KEY_LAST_LIKE);
		// Returns null when nothing is stored. Otherwise it returns the split parts: "12#ab" gives
		// two entries, while "12#" gives only {"12"} because split drops trailing empty strings.
		String[] array = null;
		if (data.length() != 0) {
			array = data.split("#");
		}
		return array;
	}

	public static void delLastlike(Context context) {
		delData(context, KEY_LAST_LIKE);
	}

	public static void setLastPlaySta(Context context, String id, String name) {
		setData(context, KEY_LASTPLAY_ID, id, KEY_LASTPLAY_NAME, name);
	}

	public static String getLastPlayStaName(Context context) {
		return getData(context, KEY_LASTPLAY_NAME);
	}

	public static String getLastPlayStaId(Context context) {
		return getData(context, KEY_LASTPLAY_ID);
	}

	public static String getUUID(Context context) {
		String uuid = getData(context, KEY_UUID);

		// A UUID is generated once and persisted, so later calls return the same 32-character hex
		// string (36 characters minus the 4 dashes).
		if (uuid.equals("")) {
			uuid = UUID.randomUUID().toString().replaceAll("-", "");
			setData(context, KEY_UUID, uuid);
		}

		return uuid;
	}

	public static String getUUID16(Context context) {
		String uuid = UserInfo.getUUID(context);

		// Truncates the persisted 32-character value to its first 16 characters; shorter stored
		// values are returned whole.
		if(uuid.length() > 16) {
			uuid = uuid.substring(0, 16);
		}
		return uuid;
	}

	public static void setShareEmailName(Context context, String email,
			String name, String recvName) {
		// Email and name are committed together, then the receiver name in a second commit.
		setData(context, KEY_SHARE_EMAIL, email, KEY_SHARE_NAME, name);
		setData(context, KEY_SHARE_RECV_NAME, recvName);
	}

	public static String getShareName(ContextWrapper contextWrapper) {
		return getData(contextWrapper, KEY_SHARE_NAME);
	}

	public static void setSessionId(Context context, String session_id) {
		setData(context, KEY_SESSION_ID, session_id);
	}

	public static String getSessionId(Context context) {
		return getData(context, KEY_SESSION_ID);
	}

	public static void setMyStationMaxCount(Context context, int count) {
		// The int is widened and stored as a long; getMyStationMaxCount narrows it back.
		setData(context, KEY_MY_STATION_MAX_COUNT, count);
	}

	public static int getMyStationMaxCount(Context context) {
		int count = (int) getDataLong(context, KEY_MY_STATION_MAX_COUNT);
		// Zero means unset, so a count of 0 can never be read back; it becomes 100, the same as a
		// missing key.
		if (0 == count) {
			count = 100;
		}

		return count;
	}

	public static String getShareEmail(ContextWrapper contextWrapper) {
		return getData(contextWrapper, KEY_SHARE_EMAIL);
	}

	public static String getShareRecvName(Context context) {
		return getData(context, KEY_SHARE_RECV_NAME);
	}

	public static void setShareWeibo(Context context, String name) {
		setData(context, KEY_WEIBO, name);
	}

	public static String getShareWeibo(Context context) {
		return getData(context, KEY_WEIBO);
	}

	public static void setSinaToken(Context context, String token,
			long expires_in) {
		setData(context, KEY_SINA_TOKEN, token);
		setData(context, KEY_SINA_EXPIRESTIME, expires_in);
	}

	public static String getSinaToken(Context context) {
		return getData(context, KEY_SINA_TOKEN);
	}

	public static long getSinaTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_USER_INFO,
				Context.MODE_PRIVATE);
		// Reads the same long key that setSinaToken writes; 0 when no token was saved.
		return sp.getLong(UserInfo.KEY_SINA_EXPIRESTIME, 0);
	}

	public static void setQQZoneToken(Context context, String token,
			String expires, String openid, String time) {
		// Packs the four values into one '#'-joined string; getQQZoneToken splits it back apart.
		String data = token + "#" + expires + "#" + openid + "#" + time;
		setData(context, KEY_QQ_TOKEN, data);
	}

	public static String[] getQQZoneToken(Context context) {
		// An empty store splits to one element and returns null. A value in which any field
		// contained '#', or whose trailing fields were empty (split drops them), also fails the
		// 4-part check.
		String[] array = getData(context, KEY_QQ_TOKEN).split("#");
		if (array.length != 4) {
			array = null;
		}

		return array;
	}

	public static void delQQZoneToken(Context context) {
		delData(context, KEY_QQ_TOKEN);
	}

	public static void setFeedback(Context context, String email) {
		setData(context, KEY_FEEDBACK, email);
	}

	public static String getFeedback(ContextWrapper contextWrapper) {
		return getData(contextWrapper, KEY_FEEDBACK);
	}

	private static void setIsUsed(Context context, String key) {
		setData(context, key, "1");
	}

	public static void setRenrenLogin(Context context, boolean yes) {
		// Stored as "1" or "0"; getRenrenLogined treats only "1" as logged in, so a missing key
		// means not logged in.
		String data = yes == true ? "1" : "0";
		setData(context, KEY_RENREN_LOGINED, data);
	}

	public static boolean getRenrenLogined(Context context) {
		return getData(context, KEY_RENREN_LOGINED).equals("1");
	}

	public static boolean isFirstUse(Context context) {
		String data = getData(context, KEY_HELP_EXPLAIN);
		// Stays true until setUsed stores "1" under the help key.
		return data.equals("");
	}

	public static void setUsed(Context context) {
		setIsUsed(context, KEY_HELP_EXPLAIN);
	}

	public static void setTimerClose(Context context, int index) {
		setData(context, KEY_TIMEER_CLOSE, index);
	}

	public static int getTimerClose(Context context) {
		// Returns 0 when no index was ever saved.
		return (int) getDataLong(context, KEY_TIMEER_CLOSE);
	}

	/**
	 * synchronized on the class, shared with getAccount, so a read cannot overlap a write of the
	 * account file through these two methods. Closing the ObjectOutputStream also closes the
	 * underlying file stream.
	 */
	public static synchronized void saveAccount(Context context, GetuserinfoTask.XmlResultGetuserinfo data) {
		try {
			FileOutputStream fos = context.openFileOutput(FILE_ACCOUNT,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized GetuserinfoTask.XmlResultGetuserinfo getAccount(Context context) {
		// Starts from a new default object, so callers get a non-null result even when the file is
		// missing or fails to deserialize.
		GetuserinfoTask.XmlResultGetuserinfo data = new GetuserinfoTask.XmlResultGetuserinfo();
		File file = new File(context.getFilesDir(), FILE_ACCOUNT);
		if (file.exists()) {
			try (FileInputStream fis = context.openFileInput(FILE_ACCOUNT);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				data = (GetuserinfoTask.XmlResultGetuserinfo) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Overwrites the whole file on each call, since openFileOutput in MODE_PRIVATE truncates it.
	 * Unlike saveAccount, this method is not synchronized.
	 */
	public static void saveFriendsRecent(Context context, GetrecentTask.RecentStations data) {
		try {
			FileOutputStream fos = context.openFileOutput(
					USERINFO_FILE_LAST_RECENT, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static GetrecentTask.RecentStations loadFriendsRecent(Context context) {
		// Returns a new empty RecentStations when the file is missing or unreadable, never null.
		GetrecentTask.RecentStations data = new GetrecentTask.RecentStations();
		File file = new File(context.getFilesDir(), USERINFO_FILE_LAST_RECENT);
		if (file.exists()) {
			try (FileInputStream fis = context
						.openFileInput(USERINFO_FILE_LAST_RECENT);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				data = (GetrecentTask.RecentStations) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	public static void saveRecommend(Context context,
			ArrayList<DownloadRecommendTask.RecommendData> data) {
		File file = new File(context.getFilesDir(), RECOMMEND_LIST);
		// The existing file is deleted before writing; a failed write afterwards therefore leaves
		// no cached list, and getRecommend returns null.
		if (file.exists())
			file.delete();
		try {
			FileOutputStream fos = context.openFileOutput(RECOMMEND_LIST,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null, not an empty list, when the file is missing or cannot be read; callers must
	 * check.
	 */
	public static ArrayList<DownloadRecommendTask.RecommendData> getRecommend(Context context) {
		ArrayList<DownloadRecommendTask.RecommendData> data = null;
		File file = new File(context.getFilesDir(), RECOMMEND_LIST);
		if (file.exists()) {
			try (FileInputStream fis = context.openFileInput(RECOMMEND_LIST);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				// The cast is unchecked: a file holding another serialized type fails only when
				// elements are used, not here.
				data = (ArrayList<DownloadRecommendTask.RecommendData>) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	public static void saveLikeSongContentCache(Context context,
			ArrayList<Track> data) {
		// As with saveRecommend, the old file is removed first, so a failed write leaves no cache.
		File file = new File(context.getFilesDir(), LIKE_SONG_CONTENT_CACHE);
		if (file.exists())
			file.delete();
		try {
			FileOutputStream fos = context.openFileOutput(
					LIKE_SONG_CONTENT_CACHE, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when there is no cache or it cannot be read. deleteUserInfo removes this file,
	 * so it also returns null after logout.
	 */
	public static ArrayList<Track> loadLikeSongContextCache(Context context) {
		ArrayList<Track> data = null;
		File file = new File(context.getFilesDir(), LIKE_SONG_CONTENT_CACHE);
		if (file.exists()) {
			try (FileInputStream fis = context
						.openFileInput(LIKE_SONG_CONTENT_CACHE);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				data = (ArrayList<Track>) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	public static void saveStationTree(Context context,
			ArrayList<DownloadStationTreeTask.FirstFloor> data) {
		File file = new File(context.getFilesDir(), STATION_TREE);
		if (file.exists())
			file.delete();
		try {
			FileOutputStream fos = context.openFileOutput(STATION_TREE,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other list loaders, this one never returns null; a missing or corrupt file yields
	 * an empty list.
	 */
	public static ArrayList<DownloadStationTreeTask.FirstFloor> loadStationTree(Context context) {
		ArrayList<DownloadStationTreeTask.FirstFloor> data = null;
		File file = new File(context.getFilesDir(), STATION_TREE);
		if (file.exists()) {
			try (FileInputStream fis = context.openFileInput(STATION_TREE);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				data = (ArrayList<DownloadStationTreeTask.FirstFloor>) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 规避NPE
		if (null == data) {
			data = new ArrayList<DownloadStationTreeTask.FirstFloor>();
		}

		return data;
	}

	public static void setSwitchPush(Context context, boolean style) {
		// Stored inverted: true is saved as 0 and false as 1. A missing key (0) therefore reads as
		// on, making push enabled by default.
		setData(context, KEY_SETTING_SWITCH_PUSH, style == true ? 0 : 1);
	}

	public static boolean getSwitchPush(Context context) {
		// Matches the inverted encoding in setSwitchPush: 0 means on, so a fresh install returns
		// true.
		return getDataLong(context, KEY_SETTING_SWITCH_PUSH) == 0;
	}

	public static void setSwitchCircleRing(Context context, boolean style) {
		// Same inverted encoding as the push switch, so the circle ring is on by default.
		setData(context, KEY_SETTING_SWITCH_CIRCLE_RING, style == true ? 0 : 1);
	}

	public static boolean getSwitchCircleRing(Context context) {
		return getDataLong(context, KEY_SETTING_SWITCH_CIRCLE_RING) == 0;
	}

	public static void setNeedUpdateFriends(Context context, boolean need) {
		// Stored as 1 or 0 in the normal sense, so unlike the switches these flags default to
		// false.
		setData(context, KEY_NEED_UPDATE_FRIENDS, need ? 1 : 0);
	}

	public static int getCacheLikedSong(Context context) {
		// Returns 0 when no type was stored.
		return (int) getDataLong(context, KEY_CACHE_LIKED_SONG);
	}

	public static void setCacheLikedSong(Context context, int type) {
		setData(context, KEY_CACHE_LIKED_SONG, type);
	}

	public static boolean getNeedUpdateFriends(Context context) {
		return getDataLong(context, KEY_NEED_UPDATE_FRIENDS) != 0;
	}

	public static void setNeedUpdateRecent(Context context, boolean need) {
		setData(context, KEY_NEED_UPDATE_RECENT, need ? 1 : 0);
	}

	public static boolean getNeedUpdateRecent(Context context) {
		return getDataLong(context, KEY_NEED_UPDATE_RECENT) != 0;
	}

	public static void setGetPushTime(Context context) {
		Calendar cal = Calendar.getInstance();
		// Stores the current wall-clock time in milliseconds since the epoch; getGetPushTime
		// returns 0 before the first call.
		setData(context, KEY_PUSH_TIME, cal.getTimeInMillis());
	}

	public static long getGetPushTime(Context context) {
		return getDataLong(context, KEY_PUSH_TIME);
	}

	public static void setPublicFragmentSelect(Context context, String id) {
		setData(context, KEY_PUBLIC_FRAGMENT_SELECT, id);
	}

	public static String getPublicFragmentSelect(Context context) {
		return getData(context, KEY_PUBLIC_FRAGMENT_SELECT);
	}

	public static void setUpdateRecentTime(Context context, long time) {
		// resetLastRecent sets this to 0, which is also the value read back when the key is
		// missing.
		setData(context, KEY_UPDATE_RECENT, time);
	}

	public static long getUpdateRecentTime(Context context) {
		return getDataLong(context, KEY_UPDATE_RECENT);
	}
}
