/*
 * Logs a user in by posting credentials and optional social-account fields to the login endpoint,
 * then reading the XML reply. doInBackground builds a SAX handler from XmlLogin and passes it to
 * connectNetworkPost. The handler's listeners write each field under yunfm/login into mLoginData
 * and copy the status into the inherited mErrorCode. connectServiceSuccess then maps that code to
 * a message. On success it also stores the session id and marks the friends and recent lists for
 * refresh through UserInfo.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.phone.R;

import org.xml.sax.ContentHandler;

public class LoginTask extends AsyncNetworkTask {

    /**
     * These are status values read from login/status. Status 12 is handled the same as
     * LOGIN_SUCCESS in connectServiceSuccess, but it has no named constant.
     */
    static final int LOGIN_SUCCESS = 0;
    static final int ERROR_NAME_OR_CODE = 10;

    public String mName, mCode;
    /**
     * These default to empty strings, so the three-argument constructor leaves the social-account
     * fields non-null.
     */
    public String mSnsType = "", mSnsUid = "";

    /**
     * Holds the parsed login reply. Any element the reply omits leaves its int at 0 and its string
     * empty. Only mSessionId is read in this file.
     */
    public static class LoginData {
        public int mStatus;
        public String mSessionId = "";
        public String mUserId = "";
        public int mValidUntil;
        public int mMaxRadioNum;
        public int mServerRadioNum;
        public int mLocalRadioNum;
    }

    protected LoginData mLoginData = new LoginData();

    public LoginTask(Context context, String name, String code) {
        super(context);
        mName = name;
        mCode = code;
    }

    public LoginTask(Context context, String name, String code, String snsType, String snsUid) {
        super(context);
        mName = name;
        mCode = code;
        mSnsType = snsType;
        mSnsUid = snsUid;
    }

    /**
     * The status mapping runs only when the inherited check passes; otherwise mErrorMsg is left as
     * the superclass set it. Status 0 or 12 stores the session and returns true. Status 10 selects
     * the bad-credentials message, and any other value selects the generic result-error message;
     * both of these return false.
     */
    protected boolean connectServiceSuccess() {
        if (super.connectServiceSuccess()) {
            switch (mErrorCode) {
                case LOGIN_SUCCESS:
                case 12:
                    mErrorMsg = R.string.login_success;
                    // The session id is written before true is returned, so a caller that sees
                    // success finds the new id already in UserInfo.
                    UserInfo.setSessionId(mContext, mLoginData.mSessionId);
                    UserInfo.setNeedUpdateFriends(mContext, true);
                    UserInfo.setNeedUpdateRecent(mContext, true);
                    return true;
                case ERROR_NAME_OR_CODE:
                    mErrorMsg = R.string.name_or_code_error;
                    break;
                default:
                    mErrorMsg = R.string.network_result_error;
                    break;
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        String url = CommonModule.getHttpLogin();
        XmlLogin xml = new XmlLogin();
        // The task itself, not separate fields, is passed to build the POST parameters. The
        // handler fills mLoginData while the reply is parsed.
        connectNetworkPost(xml, url, CommonModule.getHttpLoginParams(this));
        return null;
    }

    class XmlLogin implements XmlDataBase<LoginData> {

        static final String kLogin = "login";
        static final String kStatus = "status";
        static final String kSessionId = "sessionid";
        static final String kServerRadioNum = "server_radio_num";
        static final String kLocalRadioNum = "local_radio_num";

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");
            Element login = root.getChild(kLogin);
            Element status = login.getChild(kStatus);
            status.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // Integer.valueOf throws NumberFormatException on empty or non-numeric text,
                    // and then mErrorCode keeps its prior value. The copy into mErrorCode is what
                    // connectServiceSuccess later switches on.
                    mLoginData.mStatus = Integer.valueOf(body);
                    mErrorCode = mLoginData.mStatus;
                }
            });
            Element sessionid = login.getChild(kSessionId);
            sessionid.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Stored exactly as received. If the element is absent, the empty default is
                    // what gets written to UserInfo on success.
                    mLoginData.mSessionId = body;
                }
            });
            Element userid = login.getChild("userid");
            userid.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mLoginData.mUserId = body;
                }
            });
            Element validuntil = login.getChild("validuntil");
            validuntil.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // This follows the same parsing rule as status, and a missing element leaves
                    // 0.
                    mLoginData.mValidUntil = Integer.valueOf(body);
                }
            });
            Element max_radio_num = login.getChild("max_radio_num");
            max_radio_num.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mLoginData.mMaxRadioNum = Integer.valueOf(body);
                }
            });
            Element server_radio_num = login.getChild(kServerRadioNum);
            server_radio_num.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mLoginData.mServerRadioNum = Integer.valueOf(body);
                }
            });
            Element local_radio_num = login.getChild(kLocalRadioNum);
            local_radio_num.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mLoginData.mLocalRadioNum = Integer.valueOf(body);
                }
            });
            return root.getContentHandler();
        }
    }

}
