/*
 * Sends a user's photo update to the server in the background and keeps the reply. doInBackground
 * builds the deviceid, userid and phototype form fields from the session id, mMail and mType. It
 * passes them, with the photo Uri and an XmlUpdatephoto handler, to connectCustomPhoto. The
 * handler's listeners write the reply's status and its usrphoto, thumbnail and bkgphoto texts into
 * mResult, and also copy the status into the inherited mErrorCode.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class UpdatephotoTask extends AsyncNetworkTask {
	String   mMail;
	CommonModule.UserPhotoType mType;
	byte[]   mPhoto;
	Uri      mPhotoUri;
	protected XmlResultUpdatephoto mResult = new XmlResultUpdatephoto(); 
	
	
	
	public UpdatephotoTask(Context context, String mail, CommonModule.UserPhotoType type, Uri photoUri) {
		super(context);
		mMail = mail;
		mType = type;
		mPhotoUri = photoUri;
	}
	@Override
	protected Void doInBackground(Void... params) {
		String uri = CommonModule.getHttpUpdatephoto();
		XmlUpdatephoto xmlData = new XmlUpdatephoto();
		String[] names = { "deviceid", "userid", "phototype", "photo" };
		// values has three entries against four names; the photo itself is handed over separately
		// as mPhotoUri.
		String[] values = { CommonModule.getSessionId(), mMail, mType.toString() };
		
		connectCustomPhoto(mContext, uri, xmlData, names, values, mPhotoUri);
		
		return null;
	}
	
	/**
	 * This is an inner class, not a static one, so its listeners can write the enclosing task's
	 * mResult and mErrorCode; all four texts are read only under yunfm/updatephoto.
	 */
	public class XmlUpdatephoto implements XmlDataBase<XmlResultUpdatephoto>{
		static final String kUpdatephoto = "updatephoto";
		static final String kStatus = "status";
        static final String kUserphoto = "usrphoto";
        static final String kThumbnail = "thumbnail";
        static final String kBkgphoto = "bkgphoto";

		@Override
		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement(kRoot);
			Element updateElement = root.getChild(kUpdatephoto);
			updateElement.getChild(kStatus).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String text) {
							// Integer.valueOf throws NumberFormatException for non-numeric status
							// text, which ends the parse before any later element is read.
							mResult.mStatus = Integer.valueOf(text);
							mErrorCode = mResult.mStatus;
						}
					});
			
			updateElement.getChild(kUserphoto).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String text) {
							mResult.mUsrphoto = text;
						}
					});
			
			updateElement.getChild(kThumbnail).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String text) {
							mResult.mThumbnail = text;
						}
					});
			
			updateElement.getChild(kBkgphoto).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String text) {
							mResult.mBkgphoto = text;
						}
					});
			return root.getContentHandler();
		}

	}
	
	/**
	 * mStatus starts at 0 and the strings start as null; each field keeps that value when its
	 * element is absent from the reply.
	 */
	public static class XmlResultUpdatephoto {
        public int mStatus;
        public String mUsrphoto;
        public String mThumbnail;
        public String mBkgphoto;
	    
	}

	

}
