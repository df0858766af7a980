/*
 * Content provider over one SQLite file holding four tables: all stations, my stations, user
 * actions and recommendations. Every data call first passes the URI to pretreatUri. That method
 * uses the UriMatcher to choose the table, its projection map, and whether the URI names a single
 * row by a trailing number. query, insert, update, delete and bulkInsert then act on that table,
 * and each write notifies observers of the URI. The matcher patterns read RadioDataBase.AUTHORITY
 * in the constructor, so the authority must be set before the provider is built. DateBaseHelper
 * creates the tables, and on any version upgrade it drops and rebuilds them all, discarding their
 * rows.
 */
package fm.yun.radio.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class RadioProvider extends ContentProvider {
	private static final String TAG = "RadioProvider";

	private static final String DATEBASE_NAME = "user.db";
	private static final String TABLE_NAME_ALL = "AllStation";
	private static final String TABLE_NAME_MY = "MyStation";
	private static final String TABLE_NAME_USER = "UserAction";
	private static final String TABLE_NAME_RECOMMEND = "Recommend";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file. That drops
	 * every table along with its data.
	 */
	private static final int DATEBASE_VERSION = 6;
	
	/**
	 * Each map sends a column name to itself. SQLiteQueryBuilder then accepts only these columns
	 * in a projection and rejects any other requested name.
	 */
	private HashMap<String, String> sAllStationMap;
	private HashMap<String, String> sMyStationMap;
	private HashMap<String, String> sUserActionMap;
	private HashMap<String, String> sRecommendMap;

	/**
	 * Maps a table path, bare or followed by one numeric segment, to one of the codes below.
	 * Anything else yields NO_MATCH.
	 */
	private UriMatcher sUriMatcher;

	/**
	 * Codes come in pairs. The odd code is the whole table, and the even code is one row named by
	 * id.
	 */
	protected static final int ALL_STATION = 1;
	protected static final int ALL_STATION_ID = 2;

	protected static final int MY_STATION = 3;
	protected static final int MY_STATION_ID = 4;

	protected static final int USER_ACTION = 5;
	protected static final int USER_ACTION_ID = 6;
	
	protected static final int RECOMMEND = 7;
	protected static final int RECOMMEND_ID = 8;
	
	/**
	 * Builds the maps and the matcher for each instance. AUTHORITY is read only here, so a later
	 * setAuthority call does not change which URIs this provider matches.
	 */
	public RadioProvider() {
		sAllStationMap = new HashMap<String, String>();
		sAllStationMap.put(RadioDataBase.AllStationColumns._ID, RadioDataBase.AllStationColumns._ID);
		sAllStationMap.put(RadioDataBase.AllStationColumns.StaID, RadioDataBase.AllStationColumns.StaID);
		sAllStationMap.put(RadioDataBase.AllStationColumns.StaName, RadioDataBase.AllStationColumns.StaName);
		sAllStationMap.put(RadioDataBase.AllStationColumns.Category, RadioDataBase.AllStationColumns.Category);
		sAllStationMap.put(RadioDataBase.AllStationColumns.Icon, RadioDataBase.AllStationColumns.Icon);
		sAllStationMap.put(RadioDataBase.AllStationColumns.Msg, RadioDataBase.AllStationColumns.Msg);
		sAllStationMap.put(RadioDataBase.AllStationColumns.Type, RadioDataBase.AllStationColumns.Type);

		sMyStationMap = new HashMap<String, String>();
		sMyStationMap.put(RadioDataBase.MyStationColumns._ID, RadioDataBase.MyStationColumns._ID);
		sMyStationMap.put(RadioDataBase.MyStationColumns.Created, RadioDataBase.MyStationColumns.Created);
		sMyStationMap.put(RadioDataBase.MyStationColumns.StaID, RadioDataBase.MyStationColumns.StaID);
		sMyStationMap.put(RadioDataBase.MyStationColumns.StaName, RadioDataBase.MyStationColumns.StaName);
		sMyStationMap.put(RadioDataBase.MyStationColumns.LastPlayed, RadioDataBase.MyStationColumns.LastPlayed);
		sMyStationMap.put(RadioDataBase.MyStationColumns.Icon, RadioDataBase.MyStationColumns.Icon);
		sMyStationMap.put(RadioDataBase.MyStationColumns.Msg, RadioDataBase.MyStationColumns.Msg);
		sMyStationMap.put(RadioDataBase.MyStationColumns.IsPub, RadioDataBase.MyStationColumns.IsPub);
		sMyStationMap.put(RadioDataBase.MyStationColumns.Sort, RadioDataBase.MyStationColumns.Sort);

		sUserActionMap = new HashMap<String, String>();
		sUserActionMap.put(RadioDataBase.UserActionColumns._ID, RadioDataBase.UserActionColumns._ID);
		sUserActionMap.put(RadioDataBase.UserActionColumns.Action, RadioDataBase.UserActionColumns.Action);
		sUserActionMap.put(RadioDataBase.UserActionColumns.Time, RadioDataBase.UserActionColumns.Time);
		sUserActionMap.put(RadioDataBase.UserActionColumns.TrackID, RadioDataBase.UserActionColumns.TrackID);
		sUserActionMap.put(RadioDataBase.UserActionColumns.StationID, RadioDataBase.UserActionColumns.StationID);

		sRecommendMap = new HashMap<String, String>();
		sRecommendMap.put(RadioDataBase.RecommendColumns._ID, RadioDataBase.RecommendColumns._ID);
		sRecommendMap.put(RadioDataBase.RecommendColumns.Id, RadioDataBase.RecommendColumns.Id);
		sRecommendMap.put(RadioDataBase.RecommendColumns.Title, RadioDataBase.RecommendColumns.Title);
		sRecommendMap.put(RadioDataBase.RecommendColumns.Msg, RadioDataBase.RecommendColumns.Msg);
		sRecommendMap.put(RadioDataBase.RecommendColumns.Img, RadioDataBase.RecommendColumns.Img);
		sRecommendMap.put(RadioDataBase.RecommendColumns.ImgSmall, RadioDataBase.RecommendColumns.ImgSmall);
		sRecommendMap.put(RadioDataBase.RecommendColumns.Url, RadioDataBase.RecommendColumns.Url);
		sRecommendMap.put(RadioDataBase.RecommendColumns.TopCommend, RadioDataBase.RecommendColumns.TopCommend);
		
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(RadioDataBase.AUTHORITY, "allstation", ALL_STATION);
		// '#' accepts one number. For example, allstation/12 gives ALL_STATION_ID, and path
		// segment 1 is "12".
		sUriMatcher.addURI(RadioDataBase.AUTHORITY, "allstation/#", ALL_STATION_ID);

		sUriMatcher.addURI(RadioDataBase.AUTHORITY, "mystation", MY_STATION);
		sUriMatcher.addURI(RadioDataBase.AUTHORITY, "mystation/#", MY_STATION_ID);

		sUriMatcher.addURI(RadioDataBase.AUTHORITY, "useraction", USER_ACTION);
		sUriMatcher.addURI(RadioDataBase.AUTHORITY, "useraction/#", USER_ACTION_ID);
		
		sUriMatcher.addURI(RadioDataBase.AUTHORITY, "recommend", RECOMMEND);
		sUriMatcher.addURI(RadioDataBase.AUTHORITY, "recommend/#", RECOMMEND_ID);
	}

	private DateBaseHelper mDateBaseHelper;

	@Override
	public boolean onCreate() {
		mDateBaseHelper = new DateBaseHelper(getContext());
		// Opening the database here makes onCreate or onUpgrade run when the provider starts, not
		// during the first query.
		mDateBaseHelper.getWritableDatabase();
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	        String sortOrder) {

		// Throws IllegalArgumentException for any URI outside the eight patterns, before the
		// database is opened.
		OperateParams params = pretreatUri(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(params.mSelectTable);
		qb.setProjectionMap(params.mSelectMap);
		if (params.mIsId) {
			// Segment 1 is the number matched by '#'. For example, mystation/7 restricts the query
			// to _id=7 on top of the caller's selection. The AllStationColumns._ID constant names
			// the same _id column that every table has.
			qb.appendWhere(RadioDataBase.AllStationColumns._ID + "=" + uri.getPathSegments().get(1));
		}

		SQLiteDatabase db = mDateBaseHelper.getReadableDatabase();
		Cursor c = qb.query(
				db, 
				projection, 
				selection, 
				selectionArgs,
				null,
				null,
				sortOrder);
		// The cursor watches this URI and any URI beneath it. An insert notifying allstation/15
		// therefore also reaches a cursor opened on allstation.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String str;
		// Returns the directory MIME type for table codes and the item type for id codes. An
		// unmatched URI throws rather than returning null.
		switch(sUriMatcher.match(uri)){
			case ALL_STATION:
				str = RadioDataBase.AllStationColumns.CONTENT_TYPE;
				break;
			case ALL_STATION_ID:
				str = RadioDataBase.AllStationColumns.CONTENT_ITEM_TYPE;
				break;
			case MY_STATION:
				str = RadioDataBase.MyStationColumns.CONTENT_TYPE;
				break;
			case MY_STATION_ID:
				str = RadioDataBase.MyStationColumns.CONTENT_ITEM_TYPE;
				break;
			case USER_ACTION:
				str = RadioDataBase.UserActionColumns.CONTENT_TYPE;
				break;
			case USER_ACTION_ID:
				str = RadioDataBase.UserActionColumns.CONTENT_ITEM_TYPE;
				break;
			case RECOMMEND:
				str = RadioDataBase.RecommendColumns.CONTENT_TYPE;
				break;
			case RECOMMEND_ID:
				str = RadioDataBase.RecommendColumns.CONTENT_ITEM_TYPE;
				break;
			default:
				throw new IllegalArgumentException("RadioProvider getType error URI " + uri);
		}
		return str;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initValues) {
		OperateParams params = pretreatUri(uri);
		// An id URI names an existing row, so insert refuses it by throwing an Error rather than
		// an exception.
		if(params.mIsId){
			throw new IllegalAccessError("RadioProvider insert error uri "+uri);
		}
		
		ContentValues values = new ContentValues(initValues);
		SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 on failure. Only a positive id takes
		// the success path. For example, row 15 under recommend returns and notifies recommend/15.
		long rowId = db.insert(params.mSelectTable, null, values);
		if (rowId > 0) {
			Uri addUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(addUri, null);
			return addUri;
		}
		// Failure surfaces as SQLException, so this method never returns null.
		throw new SQLException("RadioProvider Failed to insert row into " + uri);
	}

	/**
	 * Puts the URI's row id in front of the caller's selection. For example, mystation/3 with
	 * "Pub=1" gives "_id=3 and (Pub=1)", and with a null or empty selection only "_id=3" is left.
	 * The parentheses keep an OR inside the caller's text from bypassing the id test.
	 */
	private static String createSelection(Uri uri, String selection) {
    	String rowId = uri.getPathSegments().get(1);
        StringBuilder modifiedSelection = new StringBuilder();
		modifiedSelection.append(RadioDataBase.AllStationColumns._ID + "=" + rowId);
        if (!TextUtils.isEmpty(selection)) {
        	modifiedSelection.append(" and " + "(" + selection + ")");
        }
        return modifiedSelection.toString();
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		OperateParams params = pretreatUri(uri);
		
		SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
		if(params.mIsId){
			selection = createSelection(uri, selection);
		}
		// Notification goes out for the URI as given, even when the count is zero.
		int count = db.delete(params.mSelectTable, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		OperateParams params = pretreatUri(uri);
		
		if(params.mIsId){
			selection = createSelection(uri, selection);
		}
		int count;
		SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
		// Returns the number of rows changed. Observers are notified whether or not any row
		// matched.
		count = db.update(params.mSelectTable, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Unlike insert, this method does not check the id flag. The URI only selects the table.
		OperateParams params = pretreatUri(uri);
		
		int toCount = values.length;
		int count = 0;
		SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
		// All inserts share one transaction, so a large batch is written together instead of row
		// by row.
		db.beginTransaction();
		try{
			for(int i = 0; i < toCount; ++i){
				// A row whose insert returns -1 is skipped and not counted, and the other rows
				// still commit. For example, 10 values with 2 failing return 8.
				if (db.insert(params.mSelectTable, null, values[i]) != -1) ++count;
			}
			// Marking success lets endTransaction commit. If an insert throws, the finally block
			// ends the transaction unmarked and it rolls back.
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		
		// One notification covers the whole batch. An empty array still notifies and returns 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * Gives each of the eight codes its table, its shared projection map and its id flag. Every
	 * data method starts here, so a bad URI fails before any database work.
	 */
	private OperateParams pretreatUri(Uri uri){
		int type = sUriMatcher.match(uri);
		OperateParams params;
		switch(type){
			case ALL_STATION:
				params = new OperateParams(TABLE_NAME_ALL, sAllStationMap, false);
				break;
			case ALL_STATION_ID:
				params = new OperateParams(TABLE_NAME_ALL, sAllStationMap, true);
				break;
			case MY_STATION:
				params = new OperateParams(TABLE_NAME_MY, sMyStationMap, false);
				break;
			case MY_STATION_ID:
				params = new OperateParams(TABLE_NAME_MY, sMyStationMap, true);
				break;
			case USER_ACTION:
				params = new OperateParams(TABLE_NAME_USER, sUserActionMap,false);
				break;
			case USER_ACTION_ID:
				params = new OperateParams(TABLE_NAME_USER, sUserActionMap,true);
				break;
			case RECOMMEND:
				params = new OperateParams(TABLE_NAME_RECOMMEND, sRecommendMap,false);
				break;
			case RECOMMEND_ID:
				params = new OperateParams(TABLE_NAME_RECOMMEND, sRecommendMap,true);
				break;
			default:
		        throw new IllegalArgumentException("cc Unknown URI " + uri);
		}
		return params;
	}
	
	/**
	 * Opens user.db at DATEBASE_VERSION. SQLiteOpenHelper calls onCreate for a new file and
	 * onUpgrade when the stored version is lower.
	 */
	private static class DateBaseHelper extends SQLiteOpenHelper {
		public DateBaseHelper(Context context) {
			super(context, DATEBASE_NAME, null, DATEBASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLite treats an INTEGER PRIMARY KEY column as the rowid. The id returned by insert
			// is therefore the row's _id, which keeps insert's appended URI and createSelection in
			// agreement.
			String defalutColumn = "_id INTEGER PRIMARY KEY";
			String t = "TEXT";

			db.execSQL("CREATE TABLE " + TABLE_NAME_ALL + " (" 
					+ defalutColumn + ","
					+ RadioDataBase.AllStationColumns.StaID + " " + t + "," 
					+ RadioDataBase.AllStationColumns.StaName + " " + t + "," 
					+ RadioDataBase.AllStationColumns.Category + " " + t + "," 
					+ RadioDataBase.AllStationColumns.Msg + " " + t + "," 
					+ RadioDataBase.AllStationColumns.Icon + " " + t + ", " 
					+ RadioDataBase.AllStationColumns.Type + " " + t + ");");

			db.execSQL("CREATE TABLE " + TABLE_NAME_MY
					+ " (" + defalutColumn + "," 
					+ RadioDataBase.MyStationColumns.Created + " INTEGER,"
					+ RadioDataBase.MyStationColumns.StaID + " " + t + "," 
					+ RadioDataBase.MyStationColumns.StaName + " " + t + "," 
					+ RadioDataBase.MyStationColumns.Msg + " " + t + "," 
					+ RadioDataBase.MyStationColumns.IsPub + " INTEGER,"
					+ RadioDataBase.MyStationColumns.Sort + " " + t + ","
					+ RadioDataBase.MyStationColumns.LastPlayed + " INTEGER," 
					+ RadioDataBase.MyStationColumns.Icon + " " + t + ");");
			
			db.execSQL("CREATE TABLE " + TABLE_NAME_USER
					+ " (" + defalutColumn + "," 
					+ RadioDataBase.UserActionColumns.Action + " INTEGER," 
					+ RadioDataBase.UserActionColumns.Time + " INTEGER," 
					+ RadioDataBase.UserActionColumns.TrackID + " " + t + "," 
					+ RadioDataBase.UserActionColumns.StationID + " " + t + ");");

			db.execSQL("CREATE TABLE " + TABLE_NAME_RECOMMEND
					+ " (" + defalutColumn + "," 
					+ RadioDataBase.RecommendColumns.Id + " " + t + "," 
					+ RadioDataBase.RecommendColumns.Title + " " + t + ","
					+ RadioDataBase.RecommendColumns.Msg + " " + t + ","
					+ RadioDataBase.RecommendColumns.Img + " " + t + ","
					+ RadioDataBase.RecommendColumns.ImgSmall + " " + t + ","
					+ RadioDataBase.RecommendColumns.Url + " " + t + ","
					+ RadioDataBase.RecommendColumns.TopCommend
					+ " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// onUpgrade only runs when oldVersion is below DATEBASE_VERSION, so this branch is
			// taken on every upgrade and all stored rows are lost.
			if(oldVersion <= DATEBASE_VERSION){
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_ALL);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_MY);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_USER);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_RECOMMEND);
			}
			onCreate(db);
		}
	}

	/**
	 * Result of pretreatUri: the target table, that table's projection map (the provider's own map
	 * is shared, not copied), and whether the URI ends in a row id.
	 */
	static class OperateParams {
		public boolean mIsId;
		public String mSelectTable;
		public HashMap<String, String> mSelectMap;

		public OperateParams(String table, HashMap<String, String> selectMap,
				boolean isId){
			this.mSelectTable = table;
			this.mIsId = isId;
			this.mSelectMap = selectMap;
		}
	}
}
