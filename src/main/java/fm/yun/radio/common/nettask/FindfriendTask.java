/*
 * Searches for users matching an email and collects the matches. doInBackground posts parameters
 * built from the email through connectNetworkPost with an XmlFindfriend handler. That handler's
 * listeners turn each yunfm/finduser/item into an XmlResultFindfriend appended to mResult and copy
 * the status text into mErrorCode. mResult is protected and is not read anywhere in this class.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class FindfriendTask extends AsynManyTask {
    class XmlFindfriend implements XmlDataBase<XmlResultFindfriend> {
        static final String kName = "nickname";
        static final String kIcon = "icon";
        static final String kUserid = "userid";
        static final String kfinduser = "finduser";
        static final String kItem = "item";

        /**
         * Item being parsed; it is replaced at each item start, so earlier entries in mResult keep
         * their own values.
         */
        XmlResultFindfriend mTemp;

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");

            Element finduser = root.getChild(kfinduser);
            Element item = finduser.getChild(kItem);
            // The status element sits inside finduser, not at the root, so its path is
            // yunfm/finduser/status.
            finduser.getChild("status").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String _body) {
                    mErrorCode = Integer.valueOf(_body);
                }
            });

            item.setElementListener(new ElementListener() {
                @Override
                public void end() {
                    mResult.add(mTemp);
                }

                @Override
                public void start(Attributes _attrs) {
                    mTemp = new XmlResultFindfriend();
                }
            });

            item.getChild(kName).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String _body) {
                    mTemp.mNickname = _body;
                }
            });

            item.getChild("userid_md5").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String _body) {
                    mTemp.mUserMd5 = _body;
                }
            });

            item.getChild("isfriend").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String _body) {
                    // True only when the text parses to 1; text such as 0 or 2 gives false, and
                    // non-numeric text throws NumberFormatException.
                    mTemp.mIsFriend = Integer.valueOf(_body) == 1;
                }
            });

            item.getChild(kUserid).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String _body) {
                    mTemp.mUserId = _body;
                }
            });

            item.getChild(kIcon).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String _body) {
                    mTemp.mIcon = _body;
                }
            });

            return root.getContentHandler();
        }
    }

    /**
     * One search hit; the string fields default to empty and mIsFriend to false when the matching
     * child tag is absent.
     */
    public static class XmlResultFindfriend {
        public String mNickname = "";
        public String mUserMd5 = "";
        public String mUserId = "";
        public String mIcon = "";
        public boolean mIsFriend = false;
    }

    protected List<XmlResultFindfriend> mResult = new ArrayList<XmlResultFindfriend>();
    /**
     * Address being searched; it is set once in the constructor and used only to build the POST
     * parameters.
     */
    String mEmail;

    public FindfriendTask(Context _context, String _email) {
        super(_context);
        mEmail = _email;
    }

    @Override
    protected Void doInBackground(Void... params) {
        XmlFindfriend xml = new XmlFindfriend();

        // The URL and the parameters both come from CommonModule, and only the parameters depend
        // on mEmail.
        connectNetworkPost(xml,CommonModule.getHttpFinderuser(), CommonModule.getHttpFinderuserParams(mEmail));
        return null;
    }


}
