/*
 * Fetches the recommendation list for the current account and saves it through UserInfo.
 * doInBackground builds the request from the account's email and passes an XmlDownloadRecommend
 * handler to connectNetwork. The handler's listeners build one RecommendData per item element into
 * the task's mList, with mTemp as the item in progress. onPostExecute stores mList only when
 * connectServiceSuccess() reports success; otherwise it logs mErrorCode.
 */
package fm.yun.radio.common.nettask;

import android.content.ContentValues;
import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class DownloadRecommendTask extends AsyncNetworkTask {
    public static final String TAG = "DownloadRecommendTask";

    /**
     * One recommended entry. Every field defaults to an empty string or 0, so a child tag missing
     * from an item leaves that default in place. It implements Serializable, so instances can go
     * through Java serialization.
     */
    public static class RecommendData implements Serializable {
        public String mId = "";
        public String mTitle = "";
        public String mSubTitle = "";
        public String mMsg = "";
        public String mImg = "";
        public String mImgSmall = "";
        public String mStaid = "";
        public String mUrl = "";
        public int mTopRecommend = 0;
    }

    class XmlDownloadRecommend implements XmlDataBase<List<ContentValues>> {
        static final String kRecommend = "recommend";
        static final String kItem = "item";
        static final String kId = "id";
        static final String kTitle = "title";
        static final String kMsg = "msg";
        static final String kImg = "img";
        static final String kImgSmall = "img_small";
        static final String kUrl = "url";
        static final String kTopCommend = "top_recommend";

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");
            // Only yunfm/recommend/item elements are handled, and each item's children are plain
            // text elements read by end-of-text listeners.
            Element elementItem = root.getChild(kRecommend).getChild(kItem);
            elementItem.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes _attrs) {
                    // A fresh object is made per item because mList holds references, and a shared
                    // object would make every entry identical.
                    mTemp = new RecommendData();
                }
            });
            elementItem.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // Appended when the item closes, after its child listeners have filled the
                    // fields.
                    mList.add(mTemp);
                }
            });
            elementItem.getChild(kId).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mId = body;
                }
            });
            elementItem.getChild(kTitle).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mTitle = body;
                }
            });
            elementItem.getChild("sub_title").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mSubTitle = body;
                }
            });
            elementItem.getChild(kMsg).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mMsg = body;
                }
            });
            elementItem.getChild(kImg).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mImg = body;
                }
            });
            elementItem.getChild(kImgSmall).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mImgSmall = body;
                }
            });
            elementItem.getChild("staid").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mStaid = body;
                }
            });
            elementItem.getChild(kUrl).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mUrl = body;
                }
            });
            elementItem.getChild(kTopCommend).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // The text must parse as an int; Integer.valueOf throws NumberFormatException
                    // otherwise, and the result is unboxed into the int field.
                    mTemp.mTopRecommend = Integer.valueOf(body);
                }
            });

            return root.getContentHandler();
        }

    }

    /**
     * Shared by the parse listeners and onPostExecute. It stays empty if no item element arrives,
     * and on success an empty list is saved as it is.
     */
    ArrayList<RecommendData> mList = new ArrayList<RecommendData>();
    RecommendData mTemp;

    public DownloadRecommendTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(Void _result) {
        if (connectServiceSuccess()) {
            UserInfo.saveRecommend(mContext, mList);
        } else {
            Log.e(TAG, "download recommend fail , error " + mErrorCode);
        }
    }

    @Override
    protected Void doInBackground(Void... _params) {
        // The account's email is the only input to the request URI.
        String name = UserInfo.getAccount(mContext).mEmail;
        String uri = CommonModule.getHttpRecommend(name);

        XmlDownloadRecommend xmlData = new XmlDownloadRecommend();
        // The return value is ignored here; success is judged later by connectServiceSuccess().
        connectNetwork(uri, xmlData);

        return null;
    }
}
