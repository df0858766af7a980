/*
 * Checks whether a newer app version exists. doInBackground sends the current version and the
 * phone platform constant in a GET request. XmlUpdateApp then fills mInfo from yunfm/checkver:
 * title, message, download URL, status, and whether the installed version may still be used. The
 * status is also copied into mErrorCode.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class UpdateAppTask extends AsyncNetworkTask {

    /**
     * mStatus starts at -1, which is outside both STATUS constants, so it shows the reply carried
     * no status element. mAllowUse defaults to false.
     */
    public static class UpdateAppInfo {
        public static final int STATUS_IS_NEWEST = 0;
        public static final int STATUS_IS_NOT_NEWEST = 1;

        public String mTitle = "";
        public String mMsg = "";
        /**
         * Holds the text of the url element.
         */
        public String mUri = "";
        public int mStatus = -1;
        public boolean mAllowUse = false;
    }

    protected UpdateAppInfo mInfo = new UpdateAppInfo();

    public UpdateAppTask(Context context) {
        super(context);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // The version string comes from CommonModule.getAppVersion for this context and is placed
        // in the URL rather than posted.
        String version = CommonModule.getAppVersion(mContext);
        String url = CommonModule.getHttpUpdateApp(CommonModule.phone, version);
        XmlUpdateApp xml = new XmlUpdateApp();
        connectNetwork(url, xml);
        return null;
    }

    class XmlUpdateApp implements XmlDataBase<UpdateAppInfo> {

        static final String kCheckVer = "checkver";
        static final String kTitle = "title";
        static final String kMsg = "msg";
        static final String kUrl = "url";
        static final String kAllowUse = "allowuse";

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");
            Element checkver = root.getChild(kCheckVer);
            Element title = checkver.getChild(kTitle);
            title.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String title) {
                    // The listener parameter shadows the local Element named title. The assignment
                    // stores the element's text body.
                    mInfo.mTitle = title;
                }
            });
            Element msg = checkver.getChild(kMsg);
            msg.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mInfo.mMsg = body;
                }
            });
            Element url = checkver.getChild(kUrl);
            url.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mInfo.mUri = body;
                }
            });
            Element status = checkver.getChild("status");
            status.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mInfo.mStatus = Integer.valueOf(body);
                    // Mirrors the status into mErrorCode for the superclass. Per the STATUS
                    // constants, 0 means the app is newest and 1 means an update exists.
                    mErrorCode = mInfo.mStatus;
                }
            });
            Element allowuse = checkver.getChild(kAllowUse);
            allowuse.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Any integer other than 0, such as 1 or 2, allows use. Non-numeric text
                    // throws NumberFormatException and leaves mAllowUse unchanged.
                    if (Integer.valueOf(body) == 0) {
                        mInfo.mAllowUse = false;
                    } else {
                        mInfo.mAllowUse = true;
                    }
                }
            });
            return root.getContentHandler();
        }
    }
}
