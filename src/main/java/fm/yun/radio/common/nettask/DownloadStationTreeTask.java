/*
 * Downloads a three-level station catalog and saves it through UserInfo. XmlDownloadStationTree
 * maps nested item elements under yunfm/catalog to FirstFloor, SecondFloor and ThirdFloor objects,
 * reading each level's name, value and icon from attributes. It also stores the status text in
 * mErrorCode. The save happens inside doInBackground, right after connectNetwork, and only when
 * mErrorCode is 0.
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

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class DownloadStationTreeTask extends AsyncNetworkTask {
    class XmlDownloadStationTree implements XmlDataBase<ArrayList<FirstFloor>> {

        private static final String kIcon = "icon";
        private static final String kValue = "value";
        private static final String kName = "name";
        private static final String kItem = "item";

        /**
         * Current node at each depth. A deeper level's end listener appends into the shallower
         * one, so these fields must still point at the open parents when a child closes.
         */
        FirstFloor mTempFirst;
        SecondFloor mTempSecond;
        ThirdFloor mTempThird;

        /**
         * SAX Attributes.getValue returns null for an absent attribute; this turns that into an
         * empty string, so the name, value and icon fields never hold null.
         */
        private String getNoNullString(String _orig) {
            if (_orig == null) {
                return "";
            } else {
                return _orig;
            }
        }

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");

            root.getChild("status").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String _body) {
                    // The status text must be an int; it becomes the error code that
                    // doInBackground checks before saving.
                    mErrorCode = Integer.valueOf(_body);
                }
            });

            Element elementCatalog = root.getChild("catalog");
            Element firstElement = elementCatalog.getChild(kItem);
            // Item A holding item B holding item C fires start A, start B, start C, then end C
            // adds C to B, end B adds B to A, and end A adds A to mData.
            firstElement.setElementListener(new ElementListener() {
                @Override
                public void end() {
                    mData.add(mTempFirst);
                }

                @Override
                public void start(Attributes _attrs) {
                    mTempFirst = new FirstFloor();
                    mTempFirst.mName = getNoNullString(_attrs.getValue(kName));
                    mTempFirst.mValue = getNoNullString(_attrs.getValue(kValue));
                    mTempFirst.mIcon = getNoNullString(_attrs.getValue(kIcon));
                }
            });

            Element secondElemnt = firstElement.getChild(kItem);
            secondElemnt.setElementListener(new ElementListener() {
                @Override
                public void end() {
                    mTempFirst.mChildren.add(mTempSecond);
                }

                @Override
                public void start(Attributes _attrs) {
                    mTempSecond = new SecondFloor();
                    mTempSecond.mName = getNoNullString(_attrs.getValue(kName));
                    mTempSecond.mValue = getNoNullString(_attrs.getValue(kValue));
                    mTempSecond.mIcon = getNoNullString(_attrs.getValue(kIcon));
                }
            });

            // Only three item levels have listeners, so items nested any deeper produce no
            // objects.
            Element thirdElement = secondElemnt.getChild(kItem);
            thirdElement.setElementListener(new ElementListener() {
                @Override
                public void end() {
                    mTempSecond.mChildren.add(mTempThird);
                }

                @Override
                public void start(Attributes attrs) {
                    mTempThird = new ThirdFloor();
                    mTempThird.mName = getNoNullString(attrs.getValue(kName));
                    mTempThird.mValue = getNoNullString(attrs.getValue(kValue));
                    mTempThird.mIcon = getNoNullString(attrs.getValue(kIcon));
                }
            });

            return root.getContentHandler();
        }
    }

    /**
     * Top-level result list; the first-level end listener fills it, and it is passed whole to
     * saveStationTree.
     */
    protected ArrayList<FirstFloor> mData = new ArrayList<FirstFloor>();

    public static class ThirdFloor implements Serializable {
        public String mName = "";
        public String mValue = "";
        public String mIcon = "";
    }

    public static class SecondFloor implements Serializable {
        public String mName = "";
        public String mValue = "";
        public String mIcon = "";
        public ArrayList<ThirdFloor> mChildren = new ArrayList<ThirdFloor>();
    }

    public static class FirstFloor implements Serializable {
        public String mName = "";
        public String mValue = "";
        public String mIcon = "";
        public ArrayList<SecondFloor> mChildren = new ArrayList<SecondFloor>();
    }

    public DownloadStationTreeTask(Context context) {
        super(context);
    }

    @Override
    protected Void doInBackground(Void... _params) {
        connectNetwork(getHttpRequest(), new XmlDownloadStationTree());
        // Saves only when the status element reported 0; a reply with any other status leaves the
        // stored tree unchanged.
        if (mErrorCode == 0) {
            UserInfo.saveStationTree(mContext, mData);
        }

        return null;
    }

    private String getHttpRequest() {
        // The fixed request address is passed through CommonModule.serverUrl before use.
        return CommonModule.serverUrl("http://api.station.example/radiodev/?action=tree");
    }
}
