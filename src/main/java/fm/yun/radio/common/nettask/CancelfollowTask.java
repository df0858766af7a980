/*
 * POSTs the user's email to the cancel-follow endpoint and stores the reply's
 * yunfm/cancel_follow/status value in mErrorCode, the same field that holds any local failure
 * code.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class CancelfollowTask extends AsyncNetworkTask {
	String mEmail;
	public CancelfollowTask(Context ctx, String email) {
		super(ctx);
		mEmail = email;
	}
	
	/**
	 * Success means mErrorCode is 0, so a nonzero server status, NO_NETWORK and SERVICE_BROKEN all
	 * fail; unlike the base version, mErrorMsg is not set.
	 */
	@Override
	protected boolean connectServiceSuccess() {
		return mErrorCode == 0;
	}

	@Override
	protected Void doInBackground(Void... params) {
		XmlCannelfollow xmlData = new XmlCannelfollow();
		connectNetworkPost(xmlData, CommonModule.getHttpCancelfollow(), 
				CommonModule.getHttpCancelfollowParams(mEmail));
		return null;
	}
	
	class XmlCannelfollow implements XmlDataBase<Integer> {
		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement("yunfm");
			Element cancelfollow = root.getChild("cancel_follow");
			Element status = cancelfollow.getChild("status");
			status.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mErrorCode = Integer.valueOf(body);
				}
			});
			return root.getContentHandler();
		}

	}
}
