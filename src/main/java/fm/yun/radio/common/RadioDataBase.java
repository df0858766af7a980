package fm.yun.radio.common;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the provider's four tables: column names, MIME types, and content URIs built from
 * one authority.
 */
public class RadioDataBase {

	/**
	 * AUTHORITY and every CONTENT_URI stay null until setAuthority runs. RadioProvider's
	 * constructor registers its URI patterns under AUTHORITY, so this must be set before the
	 * provider is constructed.
	 */
	public static String AUTHORITY;
	public static void setAuthority(String authority) {
		AUTHORITY = authority;
		AllStationColumns.setUri(authority);
		MyStationColumns.setUri(authority);
		UserActionColumns.setUri(authority);
		RecommendColumns.setUri(authority);
	}
	
	/**
	 * BaseColumns supplies _ID, which RadioProvider uses as each table's primary key and as the
	 * number in /# row URIs.
	 */
	static public class AllStationColumns implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static Uri CONTENT_URI;

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of stations.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.allstation";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * station.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.allstation";

		public static void setUri(String authority) {
			CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
					+ authority + "/allstation");
		}

		/** <P>Type: TEXT</P> */
		public static final String StaID = "StaID";

		/** <P>Type: TEXT</P> */
		public static final String StaName = "StaName";
		/** <P>Type: TEXT</P> */
		public static final String Category = "Category";
		/** <P>Type: TEXT</P> */
		public static final String Icon = "Icon";
		/** <P>Type: TEXT</P> */
		public static final String Msg = "Msg";
		/** <P>Type: TEXT</P> */
		public static final String Type = "Type";

	}

	/**
	 * Column constants are the literal SQL column names. Note that IsPub maps to the column "Pub",
	 * not "IsPub".
	 */
	static public class MyStationColumns implements BaseColumns {
		public static Uri CONTENT_URI;

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.mystation";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.mystation";

		public static void setUri(String authority) {
			CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
					+ authority + "/mystation");
		}

		/** <P>Type: INTEGER</P> */
		public static final String Created = "Created";

		/** <P>Type: TEXT</P> */
		public static final String StaID = "StaID";

		/** <P>Type: TEXT</P> */
		public static final String StaName = "StaName";
		/** <P>Type: INTEGER</P> */
		public static final String LastPlayed = "LastPlayed";
		/** <P>Type: TEXT</P> */
		public static final String Icon = "Icon";
		/** <P>Type: TEXT</P> */
		public static final String Msg = "Msg";
		/** <P>Type: INTEGER</P> */
		public static final String IsPub = "Pub";
		/** <P>Type: TEXT</P> */
		public static final String Sort = "Sort";
	}

	static public class UserActionColumns implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static Uri CONTENT_URI;

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of user actions.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.useraction";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * user action.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.useraction";

		public static void setUri(String authority) {
			CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
					+ authority + "/useraction");
		}

		/**
		 * Action and Time are created as INTEGER columns, while TrackID and StationID are TEXT.
		 */
		public static final String Action = "Action";
		public static final String Time = "Time";
		public static final String TrackID = "TrackID";
		public static final String StationID = "StationID";
	}

	/**
	 * Id is a TEXT column separate from _ID, which is the INTEGER primary key.
	 */
	static public class RecommendColumns implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static Uri CONTENT_URI;

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of recommendations.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.recommend";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * recommendation.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.recommend";

		public static void setUri(String authority) {
			CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
					+ authority + "/recommend");
		}

		/** <P>Type: TEXT</P> */
		public static final String Id = "Id";
		/** <P>Type: TEXT</P> */
		public static final String Title = "Title";
		/** <P>Type: TEXT</P> */
		public static final String Msg = "Msg";
		/** <P>Type: TEXT</P> */
		public static final String Img = "Img";
		/** <P>Type: TEXT</P> */
		public static final String ImgSmall = "ImgSmall";
		/** <P>Type: TEXT</P> */
		public static final String Url = "Url";
		/** <P>Type: INTEGER</P> */
		public static final String TopCommend = "TopCommend";
	}
}
