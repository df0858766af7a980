/*
 * Reports a token status value for the current session to the server in the background. The
 * session id is read in the constructor, so the request carries the id that was current when the
 * task was built, not when it runs. doInBackground posts that id with mStatus and stores the
 * reply's yunfm/updatetoken/status in the inherited mErrorCode.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class UpdatetokenTask extends AsyncNetworkTask {
	String mSessionId;
	int    mStatus = 0;
	
	public UpdatetokenTask(Context context, int status) {
		super(context);
		mStatus = status;
		mSessionId = CommonModule.getSessionId(); 
	}

	@Override
	protected Void doInBackground(Void... params) {
		XmlResultUpdatetoken xmlData = new XmlResultUpdatetoken();
		
		// The mSessionId captured in the constructor is sent, not a value read at this point.
		connectNetworkPost(xmlData, CommonModule.getHttpUpdatetoken(), CommonModule.getHttpUpdatetokenParams(mStatus, mSessionId));
		return null;
	}
	
	class XmlResultUpdatetoken implements XmlDataBase<Integer> {
		@Override
		public ContentHandler getRootContentHandler() {
		    RootElement root = new RootElement(kRoot);
		    Element updatetokenElement =  root.getChild("updatetoken");
		    updatetokenElement.getChild(XmlDataBase.kStatus).setEndTextElementListener(new EndTextElementListener() {
                public void end(String text) {
                    mErrorCode = Integer.valueOf(text);
                }
            });
			return root.getContentHandler();
		}
	}
}
