/*
 * Sends a user's profile, taken from a GetuserinfoTask result, to the update-user endpoint in the
 * background. It keeps only the reply's yunfm/updateuser/status, in the inherited mErrorCode. Both
 * constructors work on the result of clone() on the given info. The three-argument constructor can
 * blank the photo fields before doInBackground builds the parameters from them.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class UpdateuserTask extends AsyncNetworkTask {
    GetuserinfoTask.XmlResultGetuserinfo mUserinfo;
    
	public UpdateuserTask(Context context, GetuserinfoTask.XmlResultGetuserinfo userinfo) {
		super(context);
		mUserinfo = userinfo.clone();
	}
	
	/**
	 * When bSyncPhoto is false, mUserPhoto and mBkgphoto are set to empty strings on the cloned
	 * object, so the parameter string is built from empty photo values instead of the stored ones.
	 */
	public UpdateuserTask(Context context, GetuserinfoTask.XmlResultGetuserinfo userinfo, boolean bSyncPhoto) {
		super(context);
		mUserinfo = userinfo.clone();
		if (bSyncPhoto == false) {
		    mUserinfo.mUserPhoto = "";
		    mUserinfo.mBkgphoto = "";
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
	    String uri = CommonModule.getHttpUpdateuser();
	    XmlUpdateuser xmlUpdateuser = new XmlUpdateuser();
	    connectNetworkPost(xmlUpdateuser, uri, CommonModule.getHttpUpdateuserParams(mUserinfo));
		return null;
	}
	
	class XmlUpdateuser implements XmlDataBase<Integer> {
		static final String kUpdateuser = "updateuser";

		@Override
		public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement(kRoot);
            Element updateuserElement = root.getChild(kUpdateuser);
            updateuserElement.getChild(XmlDataBase.kStatus).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            mErrorCode = Integer.valueOf(text);
                        }
                    });
            return root.getContentHandler();
		}
	}
}
