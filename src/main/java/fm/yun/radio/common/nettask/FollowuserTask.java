/*
 * Sends a follow request for the given email as a POST and stores the reply's status in
 * mErrorCode; yunfm/followuser/status is the only element read.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class FollowuserTask extends AsyncNetworkTask {
    class XmlFollowuser implements XmlDataBase<Integer> {

        static final String kFollowuser = "followuser";
        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");

            Element followuser = root.getChild(kFollowuser);

            // The status text must parse as an int; it is the only result this task records.
            followuser.getChild("status").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String _body) {
                    mErrorCode = Integer.valueOf(_body);
                }
            });

            return root.getContentHandler();
        }

    }

    String mEmail;

    public FollowuserTask(Context _context,String _email) {
        super(_context);
        mEmail = _email;
    }

    @Override
    protected Void doInBackground(Void... params) {
        XmlFollowuser xmlData = new XmlFollowuser();
        // The email reaches the server only through the parameters CommonModule builds from it.
        connectNetworkPost(xmlData,CommonModule.getHttpFollowuser(), CommonModule.getHttpFollowuserParams(mEmail));
        return null;
    }

}
