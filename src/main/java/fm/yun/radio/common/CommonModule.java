/*
 * Gathers static helpers that the radio app's screens and tasks share: bookkeeping for the user's
 * stations through RadioDataBase content tables, input validators, small UI helpers, and builders
 * for server requests. Request builders come in two shapes: some return a complete GET URL with
 * fields appended as &key=value, others return only an endpoint URL that goes with a separate list
 * of POST name/value pairs. Both shapes start from httpsCommonData. Logged-in requests add the
 * same three fields in either shape: deviceid (the session id), hwid and ver. Session and hardware
 * ids live in static fields of PhoneApplication, where the session id 0 means logged out; loginOut
 * clears it and wipes the user's stations and stored user info.
 */
package fm.yun.radio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.sdk.android.Oauth2AccessToken;

import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.GetuserinfoTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.common.nettask.LoginTask;
import fm.yun.radio.common.nettask.RigisterTaskBase;
import fm.yun.radio.common.nettask.UpdatetokenTask;
import fm.yun.radio.common.third.RenrenLogin;
import fm.yun.radio.common.third.SinaLogin;
import fm.yun.radio.phone.PhoneApplication;
import fm.yun.radio.phone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every method is static and no instance is ever needed; shared state sits in the static fields
 * below and in PhoneApplication.
 */
@SuppressLint("NewApi")
public class CommonModule {

    
    /**
     * Holds host, path and the start of the query, so httpsCommonData can append an action name
     * directly; for example, action login ends the URL with ?action=login.
     */
    private static final String hostname = "backend.example/radio/?action=";
    public static final String TAG = "CommonModule";
    /**
     * Codes written to the Action column of the user action table by InsertUserAction.
     */
    public static class Action {
        public static int MUSIC_FINISH = 0;
        public static int MUSIC_JUMP = 1;
        public static int MUSIC_GOOD = 2;
        public static int MUSIC_BAD = 3;
        public static int MUSIC_DELGOOD = 4;
    }
    
    /**
     * The name() of each constant is sent as the phototype field by getHttpUpdatephotoParams, so
     * renaming a constant changes what the server receives.
     */
    public enum UserPhotoType {
        usrphoto, 
        bkgphoto;
    }
    
	/**
	 * Keys for Intent extras; CREATE_STATION_PARAMS carries the params that createStationReal
	 * broadcasts.
	 */
	public static class IntentExtra {
		public final static String STATION_ID = "station_id";
		public final static String STATION_NAME = "station_name";
		public final static String STATION_TYPE = "station_type";
		public final static String STATION_DESCRIBE = "station_describe";
		public final static String STATION_IMAGE = "station_image";
		public final static String STATION_HIT_MUSIC = "station_hit_music";
		public final static String SHARE_STATION_ID = "share_station_id";
		public final static String CREATE_STATION_PARAMS = "create_station_params";
	}

	/**
	 * Counts testTime calls so successive log lines can be told apart.
	 */
	static int mTestCount = 0;
	
	public static String phone = "phone";
	
	/**
	 * mOSVersion is sent as osver by getHttpUpdateApp; mVersion is sent as ver by
	 * httpCommonDataLogined and by both POST parameter bases.
	 */
	public static String mOSVersion = "2.3";
	public static String mVersion = "1.0";
	
	/**
	 * Set by setStyleHigh and subtracted from the top and bottom of the target rectangle in
	 * showHelp; the starting value 0 leaves global coordinates unchanged.
	 */
	private static int sStyleTitleHigh = 0;
	
	/**
	 * Reads the current station id and song id from the shared MusicUtils instance and fills them,
	 * with the session id, into the share link; isStation only switches the type field between
	 * station and song, and both ids are sent either way.
	 */
	public static String createShareUrl(boolean isStation) {
		String stationId, songId;
		stationId = MusicUtils.getInstance().getMusicStatioinId();
		songId = MusicUtils.getInstance().getMusicInfo().mId;
		return String.format("http://share.example/share/?type=%s&sid=%s&stationid=%s&sessionid=%s",
				isStation?"station":"song", songId, stationId, getSessionId());
	}
	
	 /**
	  * Returns an empty string when the version name is null or empty, or when any exception is
	  * thrown; getAppVersion below differs by catching only NameNotFoundException and passing a
	  * null versionName through.
	  */
	 public static String getAppVersionName(Context ctx) { 
		  String versionName = ""; 
		  try { 
			  PackageManager pm = ctx.getPackageManager(); 
			  PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0); 
			  versionName = pi.versionName; 
			  if (versionName == null || versionName.length() <= 0) { 
				  return ""; 
			  } 
		  } catch (Exception e) { 
		  }
		  return versionName; 
	 }
	 
	public static String getPlayingStationPresentation(Context ctx) {
		String name = MusicUtils.getInstance().getMusicStationName();
		return String.format(ctx.getString(R.string.listen_station), name);
	}
	
	/**
	 * Looks in the user's own stations first and queries the full station table only when no row
	 * matches; returns the first matching Icon, or an empty string when neither table has the id.
	 */
	public static String getIconFromStation(Context context, String id) {
		Cursor cursor = context.getContentResolver().query(RadioDataBase.MyStationColumns.CONTENT_URI, new String[]{"Icon"}, "StaID=" + id, null, null);
		String imgUrl = "";
        if (!cursor.moveToFirst()) {
            // The fallback cursor is closed inside this branch; the first cursor is closed after
            // both branches.
            Cursor cursorAll = context.getContentResolver().query(RadioDataBase.AllStationColumns.CONTENT_URI, new String[]{"Icon"}, "StaID=" + id, null, null);
            if (cursorAll.moveToFirst()) imgUrl = cursorAll.getString(0);
            cursorAll.close();
        }
        else
        {
        	imgUrl = cursor.getString(0);
        }
        cursor.close();
        return imgUrl;
	}
	
	/**
	 * Writes the limit both to the in-memory field that getMyStationCountMax and
	 * isMyStationFillToast read and to UserInfo storage, which loginOut reloads from.
	 */
	public static void setMyStationCountMax(Context ctx, int sum){
		PhoneApplication.sMyStationMaxCount = sum;
		UserInfo.setMyStationMaxCount(ctx, sum);
	}
	
	public static void setMyStationCountDefault(){
		PhoneApplication.setMyStationCountDefault();
	}
	
	public static int getMyStationCountMax() {
		return PhoneApplication.sMyStationMaxCount;
	}

	/**
	 * Builds a selection term with the value in double quotes, e.g. StaID and 12 give StaID="12".
	 */
	public static String getQueryString(String name, String value) {
		return name + "=\""+ value + "\"";
	}

	/**
	 * Joins with commas, e.g. {a, b, c} gives a,b,c; the array must hold at least one element
	 * because strings[0] is read unconditionally.
	 */
	public static String stringsToString(String[] strings) {
		String condition = strings[0];
		for (int i =1; i< strings.length; i++) {
			condition += "," +strings[i];
		}
		return condition;
	}

	/**
	 * Returns the StaID of each row in the user's station table joined by commas, or an empty
	 * string when the table is empty; the first value is added before the loop so no leading comma
	 * appears.
	 */
	public static String getMyStationIds(Context ctx) {
		Cursor c = ctx.getContentResolver().query(RadioDataBase.MyStationColumns.CONTENT_URI, new String[]{"StaID"}, null, null, null);
		String ids = "";
		if (c.moveToFirst()) {
			ids += c.getString(0);
			while(c.moveToNext()) ids += "," + c.getString(0);
		}
		c.close();
		return ids;
	}
	
	/**
	 * Only updates an existing row found by StaID, setting its name to the alias and its Msg, and
	 * only the first matching row; returns false and writes nothing when the station is not stored
	 * yet, a case insertMyStation covers.
	 */
	public static boolean updateMyStationItem(Context ctx, CraeteRadioStationTask.CreateStationResult result){
		boolean isUpdate = false;
		Cursor c = ctx.getContentResolver().query(RadioDataBase.MyStationColumns.CONTENT_URI, new String[]{"_id"}, "StaID=\"" + result.mStationId + "\"", null, null);
		if (c.moveToFirst()) {
			ContentValues cv = new ContentValues();
			
			cv.put("StaName", result.mAlias);
			cv.put("Msg", result.mMsg);
				
			Uri uri = ContentUris.withAppendedId(RadioDataBase.MyStationColumns.CONTENT_URI, c.getLong(0));
 			ctx.getContentResolver().update(uri, cv, null, null);
			
			isUpdate = true;
		}
		c.close();
		return isUpdate;
	}
	
	/**
	 * Sets the Icon of the row whose StaID is -1; does nothing when that row is absent.
	 */
	public static void updateMyStationLikeIcon(Context ctx, String url) {
		Cursor c = ctx.getContentResolver().query(RadioDataBase.MyStationColumns.CONTENT_URI, new String[]{"_id"}, "StaID=\"" + "-1" + "\"", null, null);
		if (c.moveToFirst()) {
			ContentValues cv = new ContentValues();
			
			cv.put("Icon", url);
			Uri uri = ContentUris.withAppendedId(RadioDataBase.MyStationColumns.CONTENT_URI, c.getLong(0));
 			ctx.getContentResolver().update(uri, cv, null, null);
		}
		c.close();
	}
	
	public static int getMyStationCount(Context ctx) {
		Cursor c = ctx.getContentResolver().query(RadioDataBase.MyStationColumns.CONTENT_URI, new String[]{"_id"}, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	
	
	/**
	 * Lines are appended without separators, so a stream holding a, a newline and b yields ab. An
	 * IOException is printed and whatever was read so far is returned.
	 */
	public static String inputStreamToString(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        try {
			while ((line = in.readLine()) != null){
			    buffer.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        return buffer.toString();
	}
	
	public static void startActivity(Context ctx, Class<?> cls) {
		Intent i = new Intent(ctx, cls);
        ctx.startActivity(i);
	}

	/**
	 * Starts cls for a result, so the activity's onActivityResult later receives request as its
	 * request code.
	 */
	public static void startActivity(Activity activity, Class<?> cls, int request) {
		Intent i = new Intent(activity, cls);
		activity.startActivityForResult(i, request);
	}
	
	/**
	 * Compares the current row count with the in-memory limit; with a limit of 10 and 10 stored
	 * rows it shows the full message and returns true, with 9 rows it returns false silently.
	 */
	public static boolean isMyStationFillToast(Context ctx) {
		Cursor c = ctx.getContentResolver().query(RadioDataBase.MyStationColumns.CONTENT_URI, new String[]{"_id"}, null, null, null);
		int length = c.getCount();
		c.close();
		if (length >= getMyStationCountMax()) {
			Toast.makeText(ctx, R.string.mystation_is_full, Toast.LENGTH_LONG).show();
			return true;
		}
			return false;
		
	}
	
	/**
	 * Returns false only when the station list is full. Otherwise it sets the player state to
	 * CREATE_STATION, then broadcasts MUSIC_CREATE with params attached, and returns true once the
	 * broadcast is sent rather than when the station exists.
	 */
	public static boolean createStationReal(Context ctx, final CraeteRadioStationTask.CreateStationParams params) {
		if (isMyStationFillToast(ctx)) return false;
        MusicUtils.getInstance().setState(MusicPlayServiceBase.PlayState.CREATE_STATION);
		Intent intent = new Intent(MusicPlayServiceBase.MUSIC_CREATE);
		intent.putExtra(IntentExtra.CREATE_STATION_PARAMS, params);
		ctx.sendBroadcast(intent);
		return true;
	}
	
	/**
	 * Inserts or updates the user's station row keyed by StaID. An empty alias is replaced by the
	 * station name, which also changes result.mAlias for the caller. LastPlayed is set to now on
	 * both paths, while Created is written only on insert, so an existing row keeps its creation
	 * time. mAlias must not be null.
	 */
	public static void insertMyStation(ContextWrapper context, CraeteRadioStationTask.CreateStationResult result) {
			Cursor cursorMyStation = context.getContentResolver().query(RadioDataBase.MyStationColumns.CONTENT_URI, new String[]{"_id"}, "StaID=\"" + result.mStationId + "\"", null, null);
		long timeNow = Calendar.getInstance().getTimeInMillis();
		ContentValues values = new ContentValues();
		values.put("StaID", result.mStationId);
		 if (result.mAlias.length() == 0)
         {
			 result.mAlias = result.mStationName;
         }
		values.put("StaName", result.mAlias);
		values.put("LastPlayed", timeNow);
        values.put("Icon", result.mIconUrl);
        values.put("Msg", result.mMsg);
        values.put("Sort", result.mStationName);
        values.put("Pub", result.mIsPub);
        Uri updateUri;
        // A count of 0 means the station is new; otherwise the first matching row's _id addresses
        // the update.
        if (cursorMyStation.getCount() == 0) {
        	values.put("Created", timeNow);
        	updateUri = context.getContentResolver().insert(RadioDataBase.MyStationColumns.CONTENT_URI, values);
        }
        else
        {
        	cursorMyStation.moveToFirst();
 			long updateId = cursorMyStation.getLong(0);
 			updateUri = ContentUris.withAppendedId(RadioDataBase.MyStationColumns.CONTENT_URI, updateId);
 			context.getContentResolver().update(updateUri, values, null, null);
        }
        cursorMyStation.close();
        // Requests the icon from ImageManager for the small station image directory; the returned
        // drawable is not used here.
        new ImageManager(context, result.mIconUrl, ImageManager.ImageDir.StationSmall).getDrawable();
	}
	
	/**
	 * Loads the row by its _id, not its StaID, and maps StaID, StaName, Msg and Icon into mId,
	 * mName, mDescribe and mImageUrl; returns null when no row has that id.
	 */
	public static CraeteRadioStationTask.CreateStationParams getMyStationContentToId(Context ctx, long id) {
		CraeteRadioStationTask.CreateStationParams result = null;
		Uri uri = ContentUris.withAppendedId(RadioDataBase.MyStationColumns.CONTENT_URI, id);
		String[] projection = new String[]{
		        "_id",
		        "StaID",
		        "StaName",
		        "Msg",
		        "Icon"};
		Cursor c = ctx.getContentResolver().query(uri, projection , null, null, null);
		if (c.moveToFirst()) {
			result = new CraeteRadioStationTask.CreateStationParams();
			result.mId = c.getString(1);
			result.mName = c.getString(2);
			result.mDescribe = c.getString(3);
			result.mImageUrl = c.getString(4);
		} 
		c.close();
		return result;
	}
	
	/**
	 * Sends a broadcast carrying only the action, with no extras.
	 */
	public static void sendBroadcst(Context ctx, String action) {
		Intent intent = new Intent(action);
        ctx.sendBroadcast(intent);
	}
	
	/**
	 * Takes the text after the last slash and before the last dot, so a/b/c.png gives c. When the
	 * last dot comes before the last slash, as in a/b.c/d, the end becomes the string length and
	 * the result is d; with no slash, index is -1 and the name starts at 0.
	 */
	public static String getFileNameFromUrl(String imagUrl) {
		int index = imagUrl.lastIndexOf("/");
		int indexEnd = imagUrl.lastIndexOf(".");
		if (indexEnd <= index) indexEnd = imagUrl.length();
		return imagUrl.substring(index + 1, indexEnd);
	}
	
	 /**
	  * A null active network means no connection.
	  */
	 public static boolean isNetworkAvailable(Context ctx) {
		 ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo info = cm.getActiveNetworkInfo();
	     return info != null && info.isConnected();
	 }
	 
	 /**
	  * True only for a connected network of type TYPE_WIFI.
	  */
	 public static boolean isWifiNetworkAvailable(Context ctx) {
		 ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo info = cm.getActiveNetworkInfo();
	     return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	 }
	
	/**
	 * Shows a short no-connection toast and returns false when offline.
	 */
	public static boolean isNetworkAvailableToast(Context ctx) {
		boolean isAvailable = false;
		if (!isNetworkAvailable(ctx)) Toast.makeText(ctx, 
				ctx.getString(R.string.no_net_connect), Toast.LENGTH_SHORT).show();
		else isAvailable = true;
		return isAvailable;
	}
	 
	public static void testTime() {
		testTime("");
	}

    /**
     * Shows the keyboard for view, or hides it through the window token of view.
     */
    public static void popSoftkeyboard(Activity activity, View view, boolean wantPop) 
    {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (wantPop)
        {
            imm.showSoftInput(view, 0);
        }
        else 
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
	
	/**
	 * Logs the running count and the current time in milliseconds, followed by info, under the
	 * testTime tag.
	 */
	public static void testTime(String info) {
		Calendar calendar = Calendar.getInstance();
		mTestCount++;
		Log.d("testTime", "testTime " + mTestCount + " - "+ calendar.getTimeInMillis() + info);
	}
	
	public static int isEmail(String strEmail) {
		int errorMsg = 0;
		String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		if (!m.matches()) errorMsg =  R.string.name_is_not_email;
		return errorMsg;
	}
	
	/**
	 * Only the exact empty string is rejected, so a name made of spaces passes.
	 */
	public static int isShareName(String name) {
		int errorMsg = 0;
		if (name.equals(""))  errorMsg = R.string.share_name_is_empty;
		return errorMsg;
	}
	
	public static int isEmpty(String name) {
		int errorMsg = 0;
		if (name.length() == 0)  errorMsg = R.string.name_is_empty;
		return errorMsg;
	}
	
	public static final int CODE_LENGTH_MIN = 6;
	public static final int CODE_LENGTH_MAX = 20;
	
	/**
	 * Checks run in order, mismatch first, then length below 6, then above 20, so only the first
	 * failure is reported. abc twice gives code_less_than_6, two different six-character codes
	 * give code_is_not_equal, and equal codes of 6 through 20 characters pass.
	 */
	public static int isCode(String strCode, String codeAgain) {
		int errorMsg = 0;
		if (!strCode.equals(codeAgain)) errorMsg =  R.string.code_is_not_equal;
		else if (strCode.length() < CODE_LENGTH_MIN) errorMsg =  R.string.code_less_than_6;
		else  if (strCode.length() > CODE_LENGTH_MAX) errorMsg =  R.string.code_more_than_20;
		return errorMsg;
	}
	
	/**
	 * Keeps one row per track and station: TrackID is stored as the track id, a hyphen and the
	 * station id, so t1 in station s2 becomes t1-s2. A new pair is inserted with its action and
	 * the current time. An existing row has only its Action changed, and only when it differs, so
	 * Time keeps the first recording. A null id makes the call do nothing.
	 */
	public static void InsertUserAction(Context context, int action, String trackId, String stationId) {
		if (trackId == null || stationId == null) return;
		Cursor cursor = context.getContentResolver().query(RadioDataBase.UserActionColumns.CONTENT_URI, new String[] {
				"_id", "Action" }, getQueryString("TrackID", trackId + "-" + stationId) +" and " + getQueryString("StationID", stationId), null, null);
		if (cursor.getCount() == 0) {
            long time = Calendar.getInstance().getTimeInMillis();
            ContentValues values = new ContentValues();
            values.put("Action", action);
            values.put("Time", time);
            values.put("TrackID", trackId + "-" + stationId);
            values.put("StationID", stationId);
            context.getContentResolver().insert(RadioDataBase.UserActionColumns.CONTENT_URI, values);
        }
        else {
        	cursor.moveToFirst();
            int theAction = cursor.getInt(1);
            if (theAction != action)
            {
                long updateId = cursor.getLong(0);
    			Uri updateUri = ContentUris.withAppendedId(RadioDataBase.UserActionColumns.CONTENT_URI, updateId);
	            ContentValues values = new ContentValues();
	            values.put("Action", action);
	            context.getContentResolver().update(updateUri, values, null, null);
			}
		}	
		cursor.close();	
	}
	
    /**
     * Returns an empty string when the package is not found; a null versionName is returned as is.
     */
    public static String getAppVersion(Context context) {  
        PackageManager packageManager = context.getPackageManager();  
        // getPackageName()是你当前类的包名，0代表是获取版本信息  
        PackageInfo packInfo;
        String versionName = "";
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}   
        
        return versionName;  
    }
    
    public static void setStyleHigh(int high)
    {
    	sStyleTitleHigh = high;
    }
    
    public static int getStyleHigh()
    {
    	return sStyleTitleHigh;
    }
    
    public enum Direction
    {
    	Up, Down, Left, Right
    }
    
    /**
     * Places src inside a RelativeLayout by margins so it sits beside target on the given side,
     * centred along the other axis, after shifting the target's global visible rectangle up by
     * sStyleTitleHigh. src must already be laid out, because its current width and height are
     * used, and its layout params must be RelativeLayout.LayoutParams.
     */
    public static void showHelp(TextView src, View target, Direction direct)
    {
		int[] srcSize = {src.getWidth(), src.getHeight()};
    	Rect targetRect = new Rect();
    	target.getGlobalVisibleRect(targetRect);
    	targetRect.top -= sStyleTitleHigh;
    	targetRect.bottom -= sStyleTitleHigh;
    	int top = 0;
    	int left = 0;
    	switch (direct)
    	{
    	// For a shifted target with left 100, right 300 and top 450, and an 80 by 40 src, top is
    	// 410 and left is 200 - 40 = 160.
    	case Up:
    		top = targetRect.top - srcSize[1];
    		left = (targetRect.left + targetRect.right) / 2 - srcSize[0] / 2;
    		break;
    	case Down:
    		left = (targetRect.left + targetRect.right) / 2 - srcSize[0] / 2;
    		top = targetRect.bottom;
    		break;
    	// Left and Right centre vertically: for target top 450, bottom 550 and src height 40, top
    	// is (450 + 550 - 40) / 2 = 480.
    	case Left:
    		top = (targetRect.top + targetRect.bottom - srcSize[1]) / 2;
    		left = targetRect.left - srcSize[0];
    		break;
    	case Right:
    		top = (targetRect.top + targetRect.bottom - srcSize[1]) / 2;
    		left = targetRect.right;
    		break;
    	default:
    		break;
    	}
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) src.getLayoutParams();
    	lp.topMargin = top;
    	lp.leftMargin = left;
    	
    	Log.d(TAG, "help " + top + " " + left);
    	src.setLayoutParams(lp);
    }
    
    /**
     * Four toast wrappers that differ only in duration and in taking a resource id or literal
     * text.
     */
    public static void showToastLong(Context context, int text)
    {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    
    public static void showToastLong(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    
    public static void showToastShort(Context context, int text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    
    public static void showToastShort(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Root path of external storage; isSdcardExist reports whether that storage is mounted.
     */
    public static String getApkFileDir()
    {
        return Environment.getExternalStorageDirectory().getPath();
    }
    
    public static String getApkFileName()
    {
        return "yun.fm.radio.apk";
    }
    
    public static boolean isSdcardExist()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Writes each line of the stream to the debug log, then closes the reader, which also closes
     * is.
     */
    final static public void displayInputStream(InputStream is) {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				Log.d(TAG, line);
			}
			rd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends value as is, without URL encoding, e.g. ispub and 1 give &ispub=1; builders that
	 * carry free text pass it through encode first.
	 */
	public static String httpExtraData(String key, String value) {
		return "&" + key + "="+ value;
	}
	
	private static String httpsCommonData(String action) {
		return serverUrl("https://" +  hostname + action);
	}

	/** With the system property yunfm.server (e.g. http://127.0.0.1:8080) set, its scheme, host
	 * and port replace the URL's own; the path stays. */
	public static String serverUrl(String url) {
		String server = System.getProperty("yunfm.server");
		// The search for a slash starts two characters past the first //, so it finds the slash
		// that ends the host; that slash, the path and the query are appended to the property
		// value. URLs from httpsCommonData always have a path after the host, from the hostname
		// constant.
		return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	/**
	 * Adds deviceid (the current session id, 0 when logged out), hwid and ver, the same fields
	 * that createPostParmsBaseLogined puts in POST lists.
	 */
	private static String httpCommonDataLogined(String action) {
		String data = httpsCommonData(action);
		data += httpExtraData("deviceid", getSessionId());
		data += httpExtraData("hwid", getHwid());
		data += httpExtraData("ver", mVersion);
		return data;
	}

	// Hides the session id before a URL is written to the log
	private static String maskSessionId(String url) {
		// Matches the exact text httpCommonDataLogined appended, using the session id current at
		// logging time, so &deviceid=abc becomes &deviceid=***.
		return url.replace(httpExtraData("deviceid", getSessionId()), httpExtraData("deviceid", "***"));
	}
	
	public static String getHttpRadiolist(String type) {
		// The station list request always sends ispub=1.
		String url = httpCommonDataLogined("radiolist") + httpExtraData("radiotype", type) + httpExtraData("ispub", "1");
		Log.d(TAG, "radiolist " + maskSessionId(url));
		return url;
	}
	
	public static String getHttpsAddStation(String stations) {
		String url = httpCommonDataLogined("addstation") + httpExtraData("stationid", stations);
		Log.d(TAG, "addstation " + maskSessionId(url));
		return url;
	}
	
	public static String getHttpPlaylog() {
		return httpCommonDataLogined("playlog");
	}
	
	public static String getHttpShare(String staId, String emailTo, String hwId) {
		return httpCommonDataLogined("share") + httpExtraData("staid", staId) + httpExtraData("emailto", emailTo) + httpExtraData("hwid", hwId);
	}
	
	public static String getHttpShareUri() {
		return httpsCommonData("share");
	}
	
	/**
	 * Encodes s as UTF-8 form data, where a space becomes +; the empty result is reached only if
	 * UTF-8 were unsupported.
	 */
	public static String encode(String s) {
		String result = "";
		try {
			result = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Adds the email share fields to the logged-in base.
	 */
	public static List<NameValuePair> getHttpShareParam(String staId, String emailTo, String name, String hwId, String recvName, String msg) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("staid", staId));
		list.add(new BasicNameValuePair("emailto", emailTo));
		list.add(new BasicNameValuePair("sender", name));
		list.add(new BasicNameValuePair("hwid", hwId));
		list.add(new BasicNameValuePair("recv_name", recvName));
		list.add(new BasicNameValuePair("msg", msg));
		list.add(new BasicNameValuePair("type", "email"));
		
		return list;
	}
	
	public static String getHttpFeedbackUri() {
		return httpsCommonData("feedback");
	}
	
	public static List<NameValuePair> getHttpFeedback(String device, String userid, String bundleVer, String stationId, String location, String comment) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("device", device));
		list.add(new BasicNameValuePair("userid", userid));
		list.add(new BasicNameValuePair("bundlever", bundleVer));
		list.add(new BasicNameValuePair("ref", stationId));
		list.add(new BasicNameValuePair("location", location));
		list.add(new BasicNameValuePair("comment", comment));
		
		return list;
	}
	
	public static String getHttpGetseed() {
		return httpsCommonData("getseeds");
	}
	
	public static List<NameValuePair> getHttpGetseedParams(String stationId) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("stationid", stationId));
		
		return list;
	}
	
	public static String getHttpAddseed() {
		return httpsCommonData("addseed");
	}
	
	public static List<NameValuePair> getHttpAddseedParams(String station, String id, String type) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("stationid", station));
		list.add(new BasicNameValuePair("seedid", id));
		list.add(new BasicNameValuePair("seedtype", type));
		
		return list;
	}
	
	public static String getHttpDelseed() {
		return httpsCommonData("delseed");
	}
	public static List<NameValuePair> getHttpDelseedParams(String station, String id, String type) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("stationid", station));
		list.add(new BasicNameValuePair("seedid", id));
		list.add(new BasicNameValuePair("seedtype", type));
		
		return list;
	}
	
	/**
	 * GET form of the feedback request: each free-text field is URL-encoded before appending,
	 * unlike the POST list from getHttpFeedback, whose values are added raw.
	 */
	public static String getHttpFeedbackUser(String device, String userid, String bundleVer, String stationId, String location, String comment) {
		return httpCommonDataLogined("feedback") + httpExtraData("device", encode(device)) + httpExtraData("userid", encode(userid)) + httpExtraData("bundlever", encode(bundleVer)) + httpExtraData("ref", encode(stationId)) + httpExtraData("location", encode(location)) + httpExtraData("comment", encode(comment));
	}
	
	/**
	 * When isLocal is set, occurrences of the session id in the URL built so far become 0, the
	 * logged-out value. This runs before stationid is appended, so the station id text is never
	 * altered.
	 */
	public static String getHttpDeleteStation(String stationId, boolean isLocal) {
		String url = httpCommonDataLogined("delstation") + httpExtraData("ispub", "1");
		if (isLocal) url = url.replaceAll(CommonModule.getSessionId(), "0");
		url += httpExtraData("stationid", stationId);
		Log.d(TAG, "delstation " + maskSessionId(url));
		return url;
	}
	
	/**
	 * GPS fields are added only when location.first is non-empty; location and location.first must
	 * not be null.
	 */
	public static String getHttpTracklist(String stationId,  Pair<String, String> location, String noCommend) {
		String url = httpCommonDataLogined("tracklist") + httpExtraData("stationid", stationId) + httpExtraData("norecommend", noCommend);
		if (location.first.length() > 0) {
			url += httpExtraData("gps_x", location.first) + httpExtraData("gps_y", location.second);
		}
		Log.d(TAG, "tracklist " + maskSessionId(url));
		return url;
	}

	public static String getHttpRecommend(String userId) {
		String url = httpCommonDataLogined("recommend") + httpExtraData("userid", userId);
		Log.d(TAG, "recommend " + maskSessionId(url));
		return url;
	}

	public static String getHttpCreate() {
		return httpCommonDataLogined("create");
	}
	
	/**
	 * The search text is URL-encoded; ispub is 1 when hasPub is set, else 0.
	 */
	public static String getHttpSearch(String enter, boolean hasPub) {
		String encoderEnter = encode(enter);
		return httpCommonDataLogined("search") + httpExtraData("q", encoderEnter) + httpExtraData("ispub", hasPub?"1":"0");
	}

	public static String getHttpRegister() {
		return httpsCommonData("signup");
	}
	
	/**
	 * Uses the base without deviceid, as does getHttpLoginParams.
	 */
	public static List<NameValuePair> getHttpRegisterParams(RigisterTaskBase rigister) {
		List<NameValuePair> list = createPostParmsBaseNologin();
		list.add(new BasicNameValuePair("userid", rigister.mName));
		list.add(new BasicNameValuePair("password", rigister.mCode));
		list.add(new BasicNameValuePair("sns_type", rigister.mSnsType));
		list.add(new BasicNameValuePair("sns_uid", rigister.mSnsUid));
		return list;
	}
	
	public static String getHttpLogin() {
		return httpsCommonData("login");
	}
	
	public static List<NameValuePair> getHttpLoginParams(LoginTask login) {
		List<NameValuePair> list = createPostParmsBaseNologin();
		list.add(new BasicNameValuePair("userid", login.mName));
		list.add(new BasicNameValuePair("password", login.mCode));
		list.add(new BasicNameValuePair("sns_type", login.mSnsType));
		list.add(new BasicNameValuePair("sns_uid", login.mSnsUid));
		return list;
	}
	
	public static String getHttpUpdateuser() {
		return httpsCommonData("updateuser");
	}
	
	/**
	 * userid and nickname are URL-encoded before being added, while the other fields go in raw;
	 * imgurl is sent only when a photo URL is present.
	 */
	public static List<NameValuePair> getHttpUpdateuserParams(GetuserinfoTask.XmlResultGetuserinfo userinfo) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("userid", encode(userinfo.mEmail)));
		list.add(new BasicNameValuePair("nickname", encode(userinfo.mName)));
		list.add(new BasicNameValuePair("gender", userinfo.mGender));
		list.add(new BasicNameValuePair("birthday", userinfo.mBirthday));
		list.add(new BasicNameValuePair("astro", userinfo.mAstro));
		list.add(new BasicNameValuePair("blood", userinfo.mBlood));
		list.add(new BasicNameValuePair("signature", userinfo.mSignature));
		list.add(new BasicNameValuePair("country", userinfo.mCountry));
		list.add(new BasicNameValuePair("province", userinfo.mProvince));
		list.add(new BasicNameValuePair("city", userinfo.mCity));
		if (userinfo.mUserPhoto != null && userinfo.mUserPhoto.length() > 0) 
			list.add(new BasicNameValuePair("imgurl", userinfo.mUserPhoto));
		return list;
	}

	public static String getHttpPush() {
		return httpsCommonData("getpush");
	}
	
	/**
	 * Sends the hardware id as the token field, next to the hwid already in the base.
	 */
	public static List<NameValuePair> getHttpPushParms() {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("token", CommonModule.getHwid()));
		list.add(new BasicNameValuePair("ostype", "android"));
		return list;
	}

	public static String getHttpUpdatestation() {
		return httpsCommonData("updatestation");
	}
	
	public static  List<NameValuePair> getHttpUpdatestationParams(CraeteRadioStationTask.CreateStationParams params) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("staid", params.mId));
		list.add(new BasicNameValuePair("alias", params.mName));
		list.add(new BasicNameValuePair("msg", params.mDescribe));
		return list;
	}
	
	public static String getHttpStatearound() {
		return httpsCommonData("stataround");
	}
	
	public static List<NameValuePair> getHttpStatearoundParams(String x, String y) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("x", x));
		list.add(new BasicNameValuePair("y", y));
		return list;
	}
	
	public static String getHttpResetpassword() {
		return httpsCommonData("resetpass");
	}
	
	public static List<NameValuePair> getHttpResetpasswordParams(String email) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("email", encode(email)));
		return list;
	}
	
	public static String getHttpPlaylogDel() {
		return httpsCommonData("del_playlog");
	}
	
	public static List<NameValuePair> getHttpPlaylogDelParams(String type, String staId, String sid) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("type", type));
		list.add(new BasicNameValuePair("staid", staId));
		list.add(new BasicNameValuePair("sid", sid));
		return list;
	}
	
	public static String getHttpUpdatetoken() {
		return httpsCommonData("updatetoken");
	}
	
		/**
		 * The loop removes the deviceid pair that the base added and the supplied sessionId is
		 * appended instead, so exactly one deviceid is sent and it need not be the current session
		 * id.
		 */
		public static List<NameValuePair> getHttpUpdatetokenParams(int status, String sessionId) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("token", CommonModule.getHwid()));
		list.add(new BasicNameValuePair("ostype", "android"));
		list.add(new BasicNameValuePair("status", String.valueOf(status)));
		for (int i = 0; i < list.size(); ++i) {
			if (list.get(i).getName().equals("deviceid")) {
				list.remove(i);
				break;
			}
		}
		list.add(new BasicNameValuePair("deviceid", sessionId));
		return list;
	}
	
	public static String getHttpGetPlaylog() {
		return httpsCommonData("get_playlog");
	}
	
	public static List<NameValuePair> getHttpGetPlaylog(String staId) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("staid", staId));
		return list;
	}
	
	public static String getHttpGetrecent() {
		return httpsCommonData("getrecent");
	}
	
	public static List<NameValuePair> getHttpGetrecentParams(long time, boolean needDetail) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		// Converts milliseconds to whole seconds, so 1500 ms is sent as 1; f is 0 when detail is
		// wanted and 1 otherwise.
		list.add(new BasicNameValuePair("curtime", String.valueOf(time / 1000)));
		list.add(new BasicNameValuePair("f", needDetail?"0":"1"));
		return list;
		
	}
	
	public static String getHttpUpdatephoto() {
		return httpsCommonData("updatephoto");
	}
	
	public static List<NameValuePair> getHttpUpdatephotoParams(String email, UserPhotoType type ,byte[] photo) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("userid", email));
		list.add(new BasicNameValuePair("phototype", type.name()));
		// NO_WRAP yields a single line of Base64 with no newline characters inside the field
		// value.
		list.add(new BasicNameValuePair("photo", Base64.encodeToString(photo, Base64.NO_WRAP)));
		
		return list;
		
	}
	
	public static String getHttpGetuserinfo() {
		return httpsCommonData("getuserinfo");
	}
	
	public static List<NameValuePair> getHttpGetuserinfoParams(String email) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("userid", CommonModule.encode(email)));
		return list;
	}
	
	public static String getHttpFriendRadioList() {
		return httpsCommonData("other_radiolist");
	}
	
	public static List<NameValuePair> getHttpFriendRadioListParams(String friendEmail) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("userid_md5", friendEmail));

		return list;
	}
	
	public static String getHttpUpdateprivacy() {
		return httpsCommonData("updateprivacy");
	}
	
	public static List<NameValuePair> getHttpUpdateprivacyParams(int as, int af) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("as", String.valueOf(as)));
		list.add(new BasicNameValuePair("af", String.valueOf(af)));
		return list;
	}
	
	public static String getHttpFinderuser() {
		return httpsCommonData("finduser");
	}
	
	public static List<NameValuePair> getHttpFinderuserParams(String email) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("q", email));
		return list;
	}
	
	public static String getHttpFollowuser() {
		return httpsCommonData("followuser");
	}
	
	public static List<NameValuePair> getHttpFollowuserParams(String email) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("userid_friend", email));
		return list;
	}
	
	public static String getHttpCancelfollow() {
		return httpsCommonData("cancelfollow");
	}
	
	public static List<NameValuePair> getHttpCancelfollowParams(String email) {
		List<NameValuePair> list = createPostParmsBaseLogined();
		list.add(new BasicNameValuePair("userid_friend", email));
		return list;
	}
	
	public static String getHttpGetfriendlist() {
		return httpsCommonData("getfriendlist");
	}
	
	/**
	 * No fields beyond the logged-in base.
	 */
	public static List<NameValuePair> getHttpGetfriendlistParams() {
		return createPostParmsBaseLogined();
	}
	
	/**
	 * The version check identifies the app and system with fixed android and yunfm values plus
	 * mOSVersion, appType and appVersion.
	 */
	public static String getHttpUpdateApp(String appType, String appVersion) {
        String url = httpCommonDataLogined("checkver") + httpExtraData("ostype", "android") + httpExtraData("osver", mOSVersion) 
                        + httpExtraData("apptype", appType) + httpExtraData("appname", "yunfm") + httpExtraData("appver", appVersion);
        Log.d(TAG, "updateApp " + maskSessionId(url));
        return url;
	}
	
	/**
	 * Builds a fresh mutable list on each call, so callers can append their own fields; deviceid
	 * carries the session id.
	 */
	private static List<NameValuePair> createPostParmsBaseLogined() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("deviceid", getSessionId()));
		list.add(new BasicNameValuePair("hwid", getHwid()));
		list.add(new BasicNameValuePair("ver", mVersion));
		
		return list;
	}
	
	/**
	 * Same as the logged-in base but without deviceid.
	 */
	private static List<NameValuePair> createPostParmsBaseNologin() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("hwid", getHwid()));
		list.add(new BasicNameValuePair("ver", mVersion));
		
		return list;
	}
	
	/**
	 * Creates and executes an UpdatetokenTask with status 0 before the session id is cleared, then
	 * removes local login state.
	 */
	public static void loginOut(Activity activity) {
		new UpdatetokenTask(activity, 0).execute();
		CommonModule.clearSessionId();
		String idPlaying = UserInfo.getLastPlayStaId(activity);
        Cursor c = activity.getContentResolver().query(RadioDataBase.AllStationColumns.CONTENT_URI, new String[]{ "_id" }, 
                CommonModule.getQueryString("StaID", idPlaying), null, null);
        // When the last played station has no row in the full station table, MSG_CLEAR_STATION is
        // broadcast before the user's stations are deleted below.
        if (c.getCount() == 0)
        {
            CommonModule.sendBroadcst(activity, MusicPlayServiceBase.MSG_CLEAR_STATION);
        }
        c.close();
        // The selection _id<>0 matches each row with a non-zero _id, emptying the user's station
        // list.
        activity.getContentResolver().delete(RadioDataBase.MyStationColumns.CONTENT_URI, "_id<> 0", null);
        CommonModule.setMyStationCountDefault();
        UserInfo.deleteUserInfo(activity);
        // Runs after deleteUserInfo, so the in-memory limit takes whatever UserInfo returns once
        // the user info is gone.
        PhoneApplication.sMyStationMaxCount = UserInfo.getMyStationMaxCount(activity);
        // The callbacks of both third-party login helpers are empty, so the results of these
        // logouts are ignored.
        RenrenLogin renrenLogin = new RenrenLogin(activity) {
			
			@Override
			public void onSend(boolean result, String error) {
			}
			
			@Override
			public void onLogin(boolean result, long uid) {
			}
		};
        renrenLogin.logout();
        
        SinaLogin sinaLogin = new SinaLogin(activity) {
			
			@Override
			public void onSend(boolean result) {
			}
			
			@Override
			public void onLogin(boolean result, Oauth2AccessToken token, long uid) {
			}
			
		};
		sinaLogin.logout();
        // Marks the friend and recent data as needing an update.
        UserInfo.setNeedUpdateFriends(activity, true);
        UserInfo.setNeedUpdateRecent(activity, true);
        
	}

	public static boolean isLogining() {
		// 0 is the logged-out value that clearSessionId writes; any other value counts as logged
		// in.
		return !PhoneApplication.sSessionId.equals("0");
	}

	public static void clearSessionId() {
		PhoneApplication.sSessionId = "0";
	}
	
	public static String getSessionId() {
		return PhoneApplication.sSessionId;
	}
	
    public static String getHwid()
    {
        return PhoneApplication.sHwid;
    }
    
    public static String updateUUID(Context ctx)
    {
        // Loads the hardware id from UserInfo only while the cached value is empty, so later calls
        // reuse the first id loaded.
        if (PhoneApplication.sHwid.length() == 0)
        {
            PhoneApplication.sHwid = UserInfo.getUUID(ctx);
        }
        return PhoneApplication.sHwid;
    }
    
	public static void updateSessionId(Context ctx) {
		String sessionId = UserInfo.getSessionId(ctx);
		// An empty stored session leaves the current value untouched instead of clearing it.
		if (!sessionId.equals("")) PhoneApplication.sSessionId = sessionId;
	}

	public static void setSessionId(String session) {
		// Null or empty values are ignored, so this never logs the user out; clearSessionId does
		// that.
		if (session != null && !session.equals("")) PhoneApplication.sSessionId = session;
	}
	
}
