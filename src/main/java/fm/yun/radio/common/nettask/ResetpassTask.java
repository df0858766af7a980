/*
 * Asks the server to reset the password for one email address. doInBackground posts the email to
 * the reset endpoint and parses yunfm/existuser/status into the inherited mErrorCode.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class ResetpassTask extends AsyncNetworkTask {

    /**
     * Starts empty and is replaced by the constructor argument.
     */
    String mEmail = "";

    public ResetpassTask(Context context, String email) {
        super(context);
        mEmail = email;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        XmlResetpassData xml = new XmlResetpassData();
        connectNetworkPost(xml, CommonModule.getHttpResetpassword(),
                CommonModule.getHttpResetpasswordParams(mEmail));
        return null;
    }

    class XmlResetpassData implements XmlDataBase<Integer> {

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");
            Element existuser = root.getChild("existuser");
            Element status = existuser.getChild("status");
            status.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // There is no connectServiceSuccess override here, so the raw status is only
                    // stored. A non-numeric body makes Integer.valueOf throw before mErrorCode
                    // changes.
                    mErrorCode = Integer.valueOf(body);
                }
            });
            return root.getContentHandler();
        }
    }

}
