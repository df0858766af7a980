/*
 * Registers an account by posting name, code and social-account fields to the signup endpoint. The
 * SAX handler reads yunfm/signup/status into mErrorCode. connectServiceSuccess turns that code
 * into a result message and returns true only for REGISTER_SUCCESS.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.phone.R;

import org.xml.sax.ContentHandler;

public class RigisterTaskBase extends AsyncNetworkTask {
    static final int REGISTER_SUCCESS = 0;
    static final int REGISTER_FAIL_USED = 10;

    public String mName, mCode;
    /**
     * These are stored as passed, with no empty-string default as in LoginTask, so a null argument
     * stays null.
     */
    public String mSnsType, mSnsUid;

    public RigisterTaskBase(Context context, String name, String code, String snsType,
            String snsUid) {
        super(context);
        mName = name;
        mCode = code;
        mSnsType = snsType;
        mSnsUid = snsUid;
    }

    /**
     * Status 0 sets the success message and 10 the name-in-use message. Any other code matches no
     * case, so mErrorMsg keeps whatever the superclass set, and the method returns false.
     */
    @Override
    protected boolean connectServiceSuccess() {
        if (super.connectServiceSuccess()) {
            switch (mErrorCode) {
                case REGISTER_SUCCESS:
                    mErrorMsg = R.string.register_success;
                    return true;
                case REGISTER_FAIL_USED:
                    mErrorMsg = R.string.name_is_used;
                    break;
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        String url = CommonModule.getHttpRegister();
        XmlRegister xml = new XmlRegister();
        // The task itself, rather than separate fields, is handed to the parameter builder for the
        // POST body.
        connectNetworkPost(xml, url, CommonModule.getHttpRegisterParams(this));
        return null;
    }

    public class XmlRegister implements XmlDataBase<Integer> {

        static final String kSignup = "signup";

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");
            Element signup = root.getChild(kSignup);
            Element status = signup.getChild("status");
            status.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // This value drives the switch in connectServiceSuccess. Non-numeric text
                    // throws NumberFormatException before it is assigned.
                    mErrorCode = Integer.valueOf(body);
                }
            });
            return root.getContentHandler();
        }
    }
}
