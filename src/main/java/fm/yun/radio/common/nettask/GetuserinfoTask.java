/*
 * Fetches one user's profile by email and, on success, stores it. doInBackground posts the email
 * to the profile endpoint with an XmlGetuserinfo handler. That handler's listeners write each
 * field of the yunfm/userinfo response into the task's mResult as the response is parsed. The
 * response status becomes the task's error code, and only a status of 0 hands mResult to
 * UserInfo.saveAccount. XmlResultGetuserinfo is the plain result holder, and its clone gives an
 * independent copy.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;

import java.io.Serializable;

import org.xml.sax.ContentHandler;

public class GetuserinfoTask extends AsyncNetworkTask {

	/**
	 * Filled by the parse listeners of XmlGetuserinfo. That class is a non-static inner class, so
	 * its listeners write straight into this field of the enclosing task.
	 */
	protected XmlResultGetuserinfo mResult = new XmlResultGetuserinfo();
	String mEmail;

	public GetuserinfoTask(Context ctx, String email) {
		super(ctx);
		mEmail = email;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String http = CommonModule.getHttpGetuserinfo();

		XmlGetuserinfo xmlData = new XmlGetuserinfo();
		// The boolean result decides whether mResult is read at all. On false, mErrorCode keeps
		// its prior value and nothing is saved.
		boolean bResult = connectNetworkPost(xmlData, http,
			CommonModule.getHttpGetuserinfoParams(mEmail));
		if (bResult) {
			  // The server status doubles as the task's error code, and 0 is the only value
			  // treated here as success.
			  mErrorCode = mResult.mStatus;
			  if (mErrorCode == 0){
			  UserInfo.saveAccount(mContext, mResult);
			  }
		}
		return null;
	}
	/**
	 * Fields the response does not contain keep these initial values: empty strings, 0 for status
	 * and level, and 1 for the two allow flags.
	 */
	public static class XmlResultGetuserinfo implements Serializable {
		public int mStatus;
		public String mName = "";
		public String mEmail = "";
		public String mUserPhoto = "";
		public String mBkgphoto = "";
		public String mGender = "";
		public String mBirthday = "";
		public String mAstro = "";
		public String mBlood = "";
		public String mSignature = "";
		public int mLevel;
		public String mCountry = "";
		public String mProvince = "";
		public String mCity = "";
		public int mAllowSearch = 1;
		public int mAllowFollow = 1;
		
		
		/**
		 * Copies all sixteen fields into a new instance. The strings are shared, which is harmless
		 * because String is immutable, so changing a field of the copy never touches this one.
		 */
		public XmlResultGetuserinfo clone(){
			XmlResultGetuserinfo result = new XmlResultGetuserinfo();
			result.mStatus = mStatus;
			result.mName   = mName;
			result.mEmail  = mEmail;
			result.mUserPhoto = mUserPhoto;
			result.mBkgphoto = mBkgphoto;
			result.mGender  = mGender;
			result.mBirthday  = mBirthday;
			result.mAstro  = mAstro;
			result.mBlood = mBlood;
			result.mSignature  = mSignature;
			result.mLevel  = mLevel;
			result.mCountry  = mCountry;
			result.mProvince  = mProvince;
			result.mCity  = mCity;
			result.mAllowSearch  = mAllowSearch;
			result.mAllowFollow  = mAllowFollow;
			return result;
			
		}
		
	}

	/**
	 * Maps response elements to mResult fields. The constants are the XML tag names, and some
	 * differ from the field they fill: nickname fills mName and usrphoto fills mUserPhoto.
	 */
	class XmlGetuserinfo implements XmlDataBase<Integer> {

		static final String kUserinfo = "userinfo";
		static final String kName = "nickname";
		static final String kEmail = "email";
		static final String kUsrphoto = "usrphoto";
		static final String kBkgphoto = "bkgphoto";
		static final String kGender = "gender";
		static final String kBirthday = "birthday";
		static final String kAstro = "astro";
		static final String kBlood = "blood";
		static final String kSign = "signature";
		static final String kLevel = "level";
		static final String kCountry = "country";
		static final String kProvince = "province";
		static final String kCity = "city";

		@Override
		public ContentHandler getRootContentHandler() {
			// android.sax matches by exact element path, so only direct children of yunfm/userinfo
			// are read. Elements elsewhere or with other names are ignored.
			RootElement root = new RootElement("yunfm");
			Element userinfo = root.getChild(kUserinfo);
			userinfo.getChild("status").setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							// A status body that is not a decimal integer makes Integer.valueOf
							// throw NumberFormatException during parsing. The level and allow-flag
							// listeners below behave the same way.
							mResult.mStatus = Integer.valueOf(body);
						}
					});
			userinfo.getChild(kName).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mName = body;
						}
					});
			userinfo.getChild(kEmail).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mEmail = body;
						}
					});
			userinfo.getChild(kUsrphoto).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mUserPhoto = body;
						}
					});
			userinfo.getChild(kBkgphoto).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mBkgphoto = body;
						}
					});
			userinfo.getChild(kGender).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							
							mResult.mGender = body;
						}
					});
			userinfo.getChild(kBirthday).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mBirthday = body;
						}
					});
			userinfo.getChild(kAstro).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mAstro = body;
						}
					});
			userinfo.getChild(kBlood).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mBlood = body;
						}
					});
			userinfo.getChild(kSign).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mSignature = body;
						}
					});
			userinfo.getChild(kLevel).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mLevel = Integer.valueOf(body);
						}
					});
			userinfo.getChild(kCountry).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mCountry = body;
						}
					});
			userinfo.getChild(kProvince).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mProvince = body;
						}
					});
			userinfo.getChild(kCity).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mCity = body;
						}
					});
			// These two tags are matched by literal name. They fill mAllowFollow and mAllowSearch,
			// which stay 1 when the tags are absent.
			userinfo.getChild("allow_follow").setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mAllowFollow = Integer.valueOf(body);
						}
					});
			userinfo.getChild("allow_search").setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							mResult.mAllowSearch = Integer.valueOf(body);
						}
					});
			
			return root.getContentHandler();
		}
		
	}

}
