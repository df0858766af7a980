/*
 * Posts the two privacy values mAs and mAf to the update-privacy endpoint in the background, using
 * the parameter string CommonModule builds from them. XmlUpdateprivacy's handler takes the status
 * under yunfm/updateprivacy and stores it in the inherited mErrorCode, the only result this task
 * keeps.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class UpdateprivacyTask extends AsyncNetworkTask {
    int mAs, mAf;

    public UpdateprivacyTask(Context context, int as, int af) {
        super(context);
        mAs = as;
        mAf = af;
    }

	@Override
	protected Void doInBackground(Void... params) {
	    XmlUpdateprivacy xmlData = new XmlUpdateprivacy();
		connectNetworkPost(xmlData, CommonModule.getHttpUpdateprivacy(), CommonModule.getHttpUpdateprivacyParams(mAs, mAf));
		return null;
	}
	
	class XmlUpdateprivacy implements XmlDataBase<Integer>{
		@Override
		public ContentHandler getRootContentHandler() {
		    RootElement root = new RootElement(kRoot);
            Element updateprivacyElement = root.getChild("updateprivacy");
            updateprivacyElement.getChild(kStatus).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            // A non-numeric status makes Integer.valueOf throw
                            // NumberFormatException, and mErrorCode then keeps its earlier value.
                            mErrorCode = Integer.valueOf(text);
                        }
                    });
            return root.getContentHandler();	
		}
	}

}
