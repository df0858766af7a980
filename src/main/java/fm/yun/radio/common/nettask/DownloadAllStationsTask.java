/*
 * Downloads the station list for one StationListType and mirrors it into two local
 * content-provider tables. doInBackground builds the request from the type's query string and
 * hands the XmlDownloadAllStations handler to connectNetwork. That handler's listeners fill the
 * shared AllStations lists as station elements close. onPostExecute then, only when that call
 * returned true, empties and refills the all-stations table, the my-stations table, or both,
 * depending on the type. The constructor puts one fixed entry into the my-stations list before any
 * parsing.
 */
package fm.yun.radio.common.nettask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.RadioDataBase;
import fm.yun.radio.common.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class DownloadAllStationsTask extends AsyncNetworkTask {
    /**
     * Picks both the list name sent to the server (through sMap) and which tables onPostExecute
     * replaces: All replaces both tables, Public only the all-stations table, and Myradio only the
     * my-stations table.
     */
    public static enum StationListType {
        All,
        Myradio,
        Public,
    }

    public static final String TAG = "DownloadAllStationsTask";
    public static final String USER_ONLY = "myradio";

    /**
     * Holds what the parse produces: public stations go to mListAllSta and the user's stations to
     * mListMySta, and each ContentValues becomes one row at bulk insert.
     */
    class AllStations {
        private List<ContentValues> mListAllSta = new ArrayList<ContentValues>();
        private List<ContentValues> mListMySta = new ArrayList<ContentValues>();
    }

    /**
     * The static block gives every enum constant an entry, so the lookup in doInBackground yields
     * a string for any non-null type.
     */
    static Map<StationListType, String> sMap = new HashMap<StationListType, String>();
    /**
     * Set in doInBackground only when connectNetwork returns true, and read in onPostExecute to
     * decide whether the tables are touched at all.
     */
    boolean mConnectSuccess = false;

    static {
        sMap.put(StationListType.Myradio, "myradio");
        sMap.put(StationListType.All, "all");
        sMap.put(StationListType.Public, "public");
    }
    StationListType mType;
    AllStations mAllStationsData;

    // 获取电台列表回调
    class XmlDownloadAllStations implements XmlDataBase<AllStations> {
        /**
         * Row for the public station element now being parsed; it is replaced at each station
         * start, so rows already added to the list keep their own values.
         */
        private ContentValues mValues;
        private ContentValues mMyStationValue;

        private String kRootName = "yunfm";
        private String kRadioList = "radiolist";
        private String kPublicStations = "publicstations";
        private String kMystations = "mystations";
        private String kStation = "station";
        private String kStaId = "staid";
        private String kStaName = "staname";
        private String kStaCategory = "category";
        private String kStaType = "type";
        private String kIcon = "icon";
        private String kMsg = "msg";

        @Override
        public ContentHandler getRootContentHandler() {
            // Listeners are attached along yunfm/radiolist/publicstations/station and
            // yunfm/radiolist/mystations/station; no other elements get listeners here.
            RootElement root = new RootElement(kRootName);

            Element elementRadioList = root.getChild(kRadioList);

            Element elementPublic = elementRadioList.getChild(kPublicStations);
            parseAllStation(elementPublic);

            Element elementMy = elementRadioList.getChild(kMystations);
            parseMyStations(elementMy);

            return root.getContentHandler();
        }

        private void parseMyStations(Element elementMy) {
            Element elementStation = elementMy.getChild(kStation);
            elementStation.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // A new object is needed for each station because the list keeps a reference,
                    // and reusing one object would make every added row identical.
                    mMyStationValue = new ContentValues();
                }
            });

            elementStation.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // Only my-station rows get Created and LastPlayed, both starting at 0; public
                    // rows carry neither column.
                    mMyStationValue.put("Created", 0);
                    mMyStationValue.put("LastPlayed", 0);
                    mAllStationsData.mListMySta.add(mMyStationValue);
                }
            });

            elementStation.getChild(kStaId).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mMyStationValue.put("StaID", body);
                }
            });

            elementStation.getChild(kStaName).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mMyStationValue.put("StaName", body);
                    // Sort takes the same text as the name, so a station named X gets Sort X; the
                    // seeded entry has an empty Sort instead.
                    mMyStationValue.put("Sort", body);
                }
            });

            elementStation.getChild(kIcon).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mMyStationValue.put("Icon", body);
                }
            });

            elementStation.getChild(kMsg).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mMyStationValue.put("Msg", body);
                }
            });

            elementStation.getChild("ispub").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Stored as an integer; the text must parse as a decimal int, otherwise
                    // Integer.valueOf throws NumberFormatException from inside the parse.
                    mMyStationValue.put("Pub", Integer.valueOf(body));
                }
            });
        }

        private void parseAllStation(Element elementPublic) {
            Element elementStation = elementPublic.getChild(kStation);

            elementStation.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mValues = new ContentValues();
                }
            });

            elementStation.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // Runs on the closing station tag, after all the child text listeners have
                    // written into mValues.
                    mAllStationsData.mListAllSta.add(mValues);
                }
            });

            elementStation.getChild(kStaId).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mValues.put("StaID", body);
                }
            });

            elementStation.getChild(kStaName).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mValues.put("StaName", body);
                }
            });

            elementStation.getChild(kStaCategory).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mValues.put("Category", body);
                }
            });

            elementStation.getChild(kStaType).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mValues.put("Type", body);
                }
            });

            elementStation.getChild(kIcon).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mValues.put("Icon", body);
                }
            });

            elementStation.getChild(kMsg).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mValues.put("Msg", body);
                }
            });
        }
    }

    XmlDownloadAllStations stations = new XmlDownloadAllStations();

    public DownloadAllStationsTask(Context _context, StationListType _type) {
        super(_context);
        mType = _type;

        // 添加“红心”电台信息
        ContentValues cv = new ContentValues();
        // StaID -1 marks this fixed entry. It is added before parsing, so it always comes first in
        // mListMySta and is stored whenever the my-stations table is refilled.
        cv.put("StaID", "-1");
        cv.put("StaName", "红心");
        cv.put("Icon", UserInfo.getAccount(mContext).mUserPhoto);
        cv.put("Sort", "");
        mAllStationsData = new AllStations();
        mAllStationsData.mListMySta.add(cv);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mConnectSuccess) {
            ContentResolver resolver = mContext.getContentResolver();

            if (mType == StationListType.All || mType == StationListType.Public) {
                // The selection matches every row whose _id is not 0, so old stations are removed
                // before the new rows go in; an empty parse still leaves the table emptied.
                resolver.delete(RadioDataBase.AllStationColumns.CONTENT_URI, "_id<> 0", null);
                resolver.bulkInsert(RadioDataBase.AllStationColumns.CONTENT_URI, mAllStationsData.mListAllSta.toArray(new ContentValues[0]));
            }

            // With type Public this block is skipped, so the seeded entry and any parsed
            // my-stations are dropped without being stored.
            if (mType == StationListType.All || mType == StationListType.Myradio) {
                resolver.delete(RadioDataBase.MyStationColumns.CONTENT_URI, "_id<> 0", null);
                resolver.bulkInsert(RadioDataBase.MyStationColumns.CONTENT_URI, mAllStationsData.mListMySta.toArray(new ContentValues[0]));
            }
        } else {
            // On failure neither table is changed, so the stations stored earlier remain.
            Log.e(TAG, "downloadAllStations fail");
        }
    }

    @Override
    protected Void doInBackground(Void... _params) {
        // For type Myradio the lookup gives myradio, which CommonModule turns into the request
        // URI.
        String uri = CommonModule.getHttpRadiolist(sMap.get(mType));

        if (connectNetwork(uri, stations)) {
            mConnectSuccess = true;
        }

        return null;
    }
}
